// Stands in for the host's deployment service: it names the module being deployed and finds the files
// packaged in the module's folder.
package com.adventnet.j2ee.deployment.service;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class DeploymentNotificationInfo {

    private final String moduleName;
    private final File moduleDir;

    public DeploymentNotificationInfo(String moduleName, File moduleDir) {
        this.moduleName = moduleName;
        this.moduleDir = moduleDir;
    }

    public String getModuleName() {
        return moduleName;
    }

    public URL getResource(String path) {
        File file = new File(moduleDir, path);
        try {
            return file.isFile() ? file.toURI().toURL() : null;
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(path, e);
        }
    }
}
