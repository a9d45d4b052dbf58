/*
 * Each test starts the test program, builds the same message with message() and sends it. The
 * first two tests run a GreenMail SMTP server on PORT and check what it received. The third sends
 * with no server running and expects a MessagingException.
 */
package blackboard.platform.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import blackboard.platform.TestProgram;
import blackboard.platform.config.ConfigurationServiceFactory;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * A message built by BbMailManagerFactory reaches the SMTP server named by
 * bbconfig.smtpserver.hostname/port (a GreenMail server on this machine), and a server that
 * cannot be reached is reported.
 */
public class BbMailTest
{
  private static final int PORT = Integer.getInteger( "test.smtp.port", 2525 );

  private static BbMail message() throws Exception
  {
    BbMail mail = BbMailManagerFactory.getInstance().createMessage();
    mail.setFrom( new InternetAddress( "teacher@example.test" ) );
    mail.setTo( "student1@example.test, student2@example.test" );
    // Keeping the sender out of bcc leaves only the two students as recipients.
    mail.doNotBccSender();
    mail.setSubject( "Exam" );
    mail.setBody( "The exam is on Monday." );
    return mail;
  }

  @Test
  public void messageReachesServerWithItsRecipients() throws Exception
  {
    TestProgram.start();
    GreenMail server = new GreenMail( new ServerSetup( PORT, "127.0.0.1", "smtp" ) );
    server.start();
    try
    {
      message().send();
      MimeMessage[] received = server.getReceivedMessages();
      // GreenMail stores one copy per recipient, so two To addresses give two received messages.
      assertEquals( 2, received.length );
      assertEquals( "Exam", received[ 0 ].getSubject() );
      assertEquals( 2, received[ 0 ].getAllRecipients().length );
    }
    finally
    {
      server.stop();
    }
  }

  @Test
  public void bccRecipientsDoNotOverfillTheToBatch() throws Exception
  {
    TestProgram.start();
    Properties config = ConfigurationServiceFactory.getInstance().getBbProperties();
    // A cap of three recipients per message; it is removed in finally so the other tests send with
    // the usual setting.
    config.setProperty( "bbconfig.smtpserver.max.recipients.per.message", "3" );
    GreenMail server = new GreenMail( new ServerSetup( PORT, "127.0.0.1", "smtp" ) );
    server.start();
    try
    {
      BbMail mail = message();
      mail.setBcc( "parent1@example.test, parent2@example.test" );
      mail.send();
      // the two to addresses fill a message of three (one slot is kept back), so the bcc go apart
      int addressedToStudents = 0;
      for ( MimeMessage received : server.getReceivedMessages() )
      {
        // getHeader joins any repeated To headers with commas before the search.
        if ( received.getHeader( "To", "," ).contains( "student1@example.test" ) )
        {
          addressedToStudents++;
        }
      }
      // The two student copies share one To header naming student1. Had the parents joined that
      // message, four copies would name student1; their separate message makes the count two.
      assertEquals( 2, addressedToStudents );
    }
    finally
    {
      server.stop();
      config.remove( "bbconfig.smtpserver.max.recipients.per.message" );
    }
  }

  @Test
  public void unreachableServerIsReported() throws Exception
  {
    TestProgram.start();
    try
    {
      message().send();
      fail( "sent without a server" );
    }
    catch ( MessagingException expected )
    {
    }
  }
}
