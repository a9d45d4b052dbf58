/*
 * Holds one contact record of the address book. Each private field is mapped by its @Column
 * annotation to a column of the "addressbook" table under a def name, and is reached through a
 * getter and setter pair that returns or stores the value unchanged. Identity comes only from the
 * inherited Id: equals and hashCode ignore every contact field, so two entries with the same Id
 * count as the same entry.
 */
package blackboard.data.addressbook;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * An address book entry
 */
@Table("addressbook")
public class AddressBookEntry extends AbstractIdentifiable
{
	/**
	 * A single DataType instance shared by every entry; getDATA_TYPE returns this same object
	 * rather than building a new one.
	 */
	public static final DataType DATA_TYPE = new DataType(AddressBookEntry.class);
	
	public static DataType getDATA_TYPE()
	{
		return DATA_TYPE;
	}

	// Business Fax
	@Column(value = "b_fax", def="businessFax", multiByte=true)
	private String _businessFax;
	
	public String getBusinessFax()
	{
		return _businessFax;
	}

	/**
	 * Stores the value exactly as given, with no trimming, length check or null check; every
	 * setter in this class behaves the same way.
	 */
	public void setBusinessFax(String businessFax)
	{
		this._businessFax = businessFax;
	}

	// Business Phone 1
	@Column(value = "b_phone_1", def="businessPhoneOne", multiByte=true)
	private String _businessPhoneOne;
	
	public String getBusinessPhoneOne()
	{
		return _businessPhoneOne;
	}

	public void setBusinessPhoneOne(String businessPhoneOne)
	{
		this._businessPhoneOne = businessPhoneOne;
	}

	// Business Phone 2
	@Column(value = "b_phone_2", def="businessPhoneTwo", multiByte=true)
	private String _businessPhoneTwo;
	
	public String getBusinessPhoneTwo()
	{
		return _businessPhoneTwo;
	}

	public void setBusinessPhoneTwo(String businessPhoneTwo)
	{
		this._businessPhoneTwo = businessPhoneTwo;
	}

	// City
	@Column(value = "city", def="city", multiByte=true)
	private String _city;
	
	public String getCity()
	{
		return _city;
	}

	public void setCity(String city)
	{
		this._city = city;
	}

	// Company Name
	@Column(value = "company", def="company", multiByte=true)
	private String _company;
	
	public String getCompany()
	{
		return _company;
	}

	public void setCompany(String company)
	{
		this._company = company;
	}

	// Country
	@Column(value = "country", def="country", multiByte=true)
	private String _country;
	
	public String getCountry()
	{
		return _country;
	}

	public void setCountry(String country)
	{
		this._country = country;
	}

	// Department
	@Column(value = "department", def="department", multiByte=true)
	private String _department;
	
	public String getDepartment()
	{
		return _department;
	}

	public void setDepartment(String department)
	{
		this._department = department;
	}

	// Email
	@Column(value = "email", def="email")
	private String _email;
	
	/**
	 * Unlike most String columns here, email and webpage are mapped without multiByte=true.
	 */
	public String getEmail()
	{
		return _email;
	}

	public void setEmail(String email)
	{
		this._email = email;
	}

	// First Name
	@Column(value = "firstname", def="firstName", multiByte=true)
	private String _firstName;
	
	public String getFirstName()
	{
		return _firstName;
	}

	public void setFirstName(String firstName)
	{
		this._firstName = firstName;
	}

	// Home Phone 1
	@Column(value = "h_phone_1", def="homePhoneOne", multiByte=true)
	private String _homePhoneOne;

	public String getHomePhoneOne()
	{
		return _homePhoneOne;
	}

	public void setHomePhoneOne(String homePhoneOne)
	{
		this._homePhoneOne = homePhoneOne;
	}

	// Home Phone 2
	@Column(value = "h_phone_2", def="homePhonetwo", multiByte=true)
	private String _homePhoneTwo;

	public String getHomePhoneTwo()
	{
		return _homePhoneTwo;
	}

	public void setHomePhoneTwo(String homePhoneTwo)
	{
		this._homePhoneTwo = homePhoneTwo;
	}

	// Job Title
	@Column(value = "job_title", def="jobTitle", multiByte=true)
	private String _jobTitle;
	
	public String getJobTitle()
	{
		return _jobTitle;
	}

	public void setJobTitle(String jobTitle)
	{
		this._jobTitle = jobTitle;
	}

	// Last Name
	@Column(value = "lastname", def="lastName", multiByte=true)
	private String _lastName;
	
	public String getLastName()
	{
		return _lastName;
	}

	public void setLastName(String lastName)
	{
		this._lastName = lastName;
	}

	// Middle Name
	@Column(value = "middlename", def="middleName", multiByte=true)
	private String _middleName;
	
	public String getMiddleName()
	{
		return _middleName;
	}

	public void setMiddleName(String middleName)
	{
		this._middleName = middleName;
	}

	// Mobile Phone
	@Column(value = "m_phone", def="mobilePhone", multiByte=true)
	private String _mobilePhoneOne;

	/**
	 * The accessors say "One", but the column is "m_phone" with def "mobilePhone", and there is
	 * only this one mobile column.
	 */
	public String getMobilePhoneOne()
	{
		return _mobilePhoneOne;
	}

	public void setMobilePhoneOne(String mobilePhoneOne)
	{
		this._mobilePhoneOne = mobilePhoneOne;
	}

	// State
	@Column(value = "state", def="state", multiByte=true)
	private String _state;
	
	public String getState()
	{
		return _state;
	}

	public void setState(String state)
	{
		this._state = state;
	}

	// First Line of Street Address
	@Column(value = "street_1", def="streetOne", multiByte=true)
	private String _streetOne;
	
	public String getStreetOne()
	{
		return _streetOne;
	}

	public void setStreetOne(String streetOne)
	{
		this._streetOne = streetOne;
	}
	
	// Second Line of Street Address
	@Column(value = "street_2", def="streetTwo", multiByte=true)
	private String _streetTwo;
	
	public String getStreetTwo()
	{
		return _streetTwo;
	}

	public void setStreetTwo(String streetTwo)
	{
		this._streetTwo = streetTwo;
	}

	// Title
	@Column(value = "title", def="title", multiByte=true)
	private String _title;
	
	public String getTitle()
	{
		return _title;
	}

	public void setTitle(String title)
	{
		this._title = title;
	}

	// User _id
	@Column(value="users_pk1", def="userId")
  @RefersTo(User.class)
	private Id _userId;

	public blackboard.persist.Id getUserId()
	{
		return _userId;
	}
	
	public void setUserId(blackboard.persist.Id userId)
	{
		this._userId = userId;
	}

	// Web page
	@Column(value = "webpage", def="webpage")
	private String _webpage;
	
	public String getWebpage()
	{
		return _webpage;
	}

	public void setWebpage(String webpage)
	{
		this._webpage = webpage;
	}
	
	// Zip Code
	@Column(value = "zip_code", def="zipCode", multiByte=true)
	private String _zipCode;
	
	public String getZipCode()
	{
		return _zipCode;
	}
	
	public void setZipCode(String zipCode)
	{
		this._zipCode = zipCode;
	}
	
	/**
	 * Returns false for null or for any object that is not an AddressBookEntry, since instanceof
	 * fails in both cases. Otherwise it compares the other entry's Id with this one's. For
	 * example, two entries sharing one Id but holding different names are equal.
	 */
	@Override
	public boolean equals(Object x)
	{
		return ((x instanceof AddressBookEntry) && ((AddressBookEntry)x).getId().equals(getId()));
	}
	
	/**
	 * Hashes the Id alone, so it stays consistent with equals, and falls back to 0 while getId()
	 * returns null.
	 */
	@Override
	public int hashCode()
	{
		return (getId()==null?0:getId().hashCode());
	}

}
