package blackboard.platform.deployment.service.impl;

import blackboard.persist.Id;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.service.DeploymentManager;
import blackboard.platform.deployment.service.DeploymentManagerFactory;
import blackboard.platform.deployment.service.InstrumentManager;
import blackboard.platform.deployment.service.InstrumentManagerFactory;
import blackboard.platform.deployment.service.internal.InstrumentKey;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Methods that are helpful to various classes for retrieving and finding instruments in various contexts
 * 
 *
 */
public final class InstrumentUtils
{

    private InstrumentUtils()
    {
    }

    /**
     * This list is shared and mutable, so callers must not add to the list returned by
     * getChildInstrumentsForDeployment.
     */
    public static final List<DeployableInstrument> EMPTY_INSTRUMENT_LIST = new ArrayList<>();

    /**
     * Loads the Instrument that is installed in Bb Learn and for which the passed Deployment was created
     * <p>
     * When Deployments are loaded they do not have a reference direct to the Instrument, it is necessary to
     * load them full.
     * 
     * @param deployment
     *            A Deployment
     * @return The Instrument related to the Deployment, or null if it cannot be found
     */
    public static DeployableInstrument getInstrumentforDeployment(Deployment deployment)
    {
        // An unknown instrument type is logged as a warning and a missing key as an error; both
        // cases return null rather than throwing.
        InstrumentManager manager = InstrumentManagerFactory.getInstance(deployment.getInstrumentType());
        DeployableInstrument instrument = null;
        if (manager == null)
        {
            LogServiceFactory.getInstance().log("Invalid instrument extension type: " + deployment.getInstrumentType(),
                    LogService.Verbosity.WARNING);
        }
        else
        {
            instrument = (DeployableInstrument) manager.loadByInstrumentKey(deployment.getDeploymentCollectionKey(),
                    null);
            if (instrument == null)
            {
                LogServiceFactory.getInstance().log(
                        "Could not find the instrument with key: " + deployment.getDeploymentCollectionKey(),
                        LogService.Verbosity.ERROR);
            }
        }
        return instrument;
    }

    /**
     * Loads the Instrument from this server based on its InstrumentKey
     * 
     * @return An Instrument
     */
    public static DeployableInstrument getInstrument(InstrumentKey ik)
    {
        // Unlike getInstrumentforDeployment, a null manager here causes a NullPointerException
        // instead of a logged null.
        if (ik == null)
        {
            throw new IllegalArgumentException();
        }
        InstrumentManager manager = InstrumentManagerFactory.getInstance(ik.getType());
        return (DeployableInstrument) manager.loadByInstrumentKey(ik.getCollectionKey());
    }

    /**
     * Produces a List of the child Instruments of an Instrument. This handles the case that the childInstrument list is
     * null.
     * 
     * @return List of child Instruments, or an empty list.
     */
    public static List<DeployableInstrument> getChildInstrumentsForDeployment(DeployableInstrument parentInstrument)
    {
        List<DeployableInstrument> instruments = parentInstrument.getChildInstruments();
        // When there are no children, the shared empty list is returned instead of null.
        return instruments == null ? EMPTY_INSTRUMENT_LIST : instruments;
    }

    /**
     * Determines whether the Instrument supports the stated DeploymentOption
     * 
     * @param option
     *            to be checked for in the Instrument's list of DeploymentOptions
     * 
     * @return true if present in the Instrument's list of options, false if absent or the Instrument has no options.
     */
    public static boolean hasDeploymentOption(DeployableInstrument instrument,
            DeployableInstrument.DeploymentOptions option)
    {
        DeployableInstrument.DeploymentOptions[] options = instrument.getDeploymentOptions();
        return checkDeploymentOption(options, option);
    }
    /**
     * Determines whether the DeploymentOptions list contains the stated option
     *
     * @param options - the list of instrument options to perform the search against
     * @param option - the option that is being searched for
     * @return true only if the list is not null and contains the option
     */
    public static boolean checkDeploymentOption(final DeployableInstrument.DeploymentOptions[] options,
            final DeployableInstrument.DeploymentOptions option)
    {
        if (options == null)
        {
            return false;
        }
        for (final DeployableInstrument.DeploymentOptions currentOption : options)
        {
            // The call is on the array element, so a null entry in the options array throws
            // NullPointerException.
            if (currentOption.equals(option))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Method determines if an instrument has deployments
     * 
     * @return true if the instrumetn has any deployments, false other wise
     */
    public static boolean instrumentHasDeployments(Id wcId, String collectionKey)
    {
        DeploymentManager mgr = DeploymentManagerFactory.getInstance();
        DeploymentDefSearch search = DeploymentDefSearch.getNewInstance();
        // A null result from the search is treated the same as no deployments.
        List<Deployment> deployments = mgr.loadBySearch(collectionKey, wcId, search);
        return (deployments != null && deployments.size() > 0);
    }
    
    /**
     * Method returns a string from the instrument's bundle if it contains the key, otherwise from the fallback bundle.
     * 
     * @return a string from the instrument's bundle, or failing that, from the fallback bundle.
     */
    public static final String getBundleString(DeployableInstrument instrument ,String fallbackBundle, String key, String... args)
    {
        BbResourceBundle bundle = null;
        if (instrument != null)
        {
            // This assumes every instrument has a resource bundle; a null one throws here.
            bundle = instrument.getResourceBundle();
            if (bundle.getResourceBundle().containsKey(key))
            {
                // With no args, the plain lookup is used; otherwise the args are formatted into
                // the string.
                return args == null || args.length == 0
                        ? bundle.getString(key)
                        : bundle.getString(key, args);
            }
        }
        //fill with fallback bundle
        bundle = BundleManagerFactory.getInstance().getBundle(fallbackBundle);
        return args == null || args.length == 0 ? bundle.getString(key) : bundle.getString(key, args);
    }
}
