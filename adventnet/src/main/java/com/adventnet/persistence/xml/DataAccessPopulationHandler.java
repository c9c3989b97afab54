package com.adventnet.persistence.xml;

import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of <code>ConfigurationPopulationHandler</code> that converts a
 * module's configuration file into a DataObject and populates it either through
 * the configured <code>ConfigurationPopulator</code> or through <code>DataAccess</code>.
 */

public class DataAccessPopulationHandler implements ConfigurationPopulationHandler {

    private static String             CLASS_NAME = DataAccessPopulationHandler.class.getName();
    private static Logger LOGGER = Logger.getLogger(CLASS_NAME);

	@SuppressWarnings("unchecked")
	public void populate(DeploymentNotificationInfo info, DataObject configData) throws ConfigurationPopulationException{
		Class populatorClass;
		LOGGER.entering(CLASS_NAME, "populate");
        URL url = null;
        // Starts as the module name so errors raised before the URL is resolved still name
        // something. It becomes the URL once found.
        String loc = info.getModuleName();
		
		try{
			//extract the URL information
			String path = (String)configData.getFirstValue("ConfFile", "URL");
			url = info.getResource(path);
			// A path not packaged with the module fails here, before any parsing.
			if(url==null){
				throw new ConfigurationPopulationException(path+" is not packaged with the module "+info.getModuleName());
			}
			
			loc = url.toExternalForm();
			
			//convert the XML file into a DO
			DataObject xmlDO = Xml2DoConverter.transform(url);
			
			//get the fileid of the conf file and set it to column 2 of the UVHValues table
			Object fileID = configData.getFirstValue("ConfFile", "FILEID");
			// UVHValues is set only when present, so files without such rows are left untouched.
			if(xmlDO.containsTable("UVHValues")) //No I18N
			{
				xmlDO.set("UVHValues", 2, fileID);
			}
			LOGGER.log(Level.FINE," DataObject generated is {0} ",new Object[]{xmlDO}); //No I18N

			String className = (String)configData.getFirstValue("ConfFile","POPULATORCLASS");			
			ConfigurationPopulator populator = null;
			// With a populator, DataAccess.add is never called; the populator alone decides what
			// is stored.
			if(className!=null)
			{
				// Loaded through the thread's context class loader, not this class's own loader.
				populatorClass = getClassByName(className);
				// The class needs an accessible no-argument constructor and must implement
				// ConfigurationPopulator.
				populator = (ConfigurationPopulator)populatorClass.newInstance();
				populator.populate(xmlDO);
			}else
			{
				DataAccess.add(xmlDO);
			}
		}catch(ConfigurationPopulationException pEx)
		{
			LOGGER.log(Level.SEVERE,"Error occured during population of conf file "+loc,pEx);
			// Rethrown as is, so it is not wrapped a second time.
			throw pEx;
		}catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Error occured during population of conf file "+loc,ex);
			// Class loading, instantiation and the populator's own exceptions all end up here as
			// the cause.
			throw new ConfigurationPopulationException(ex);
		}finally
		{
			LOGGER.exiting(CLASS_NAME, "populate");
		}		
	}

	@SuppressWarnings("unchecked")
	private Class getClassByName(String className) throws Exception{
		return Thread.currentThread().getContextClassLoader().loadClass(className);
	}

}
