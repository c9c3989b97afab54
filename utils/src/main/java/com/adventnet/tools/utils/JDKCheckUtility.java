package com.adventnet.tools.utils;

import java.math.BigDecimal;

/**
 *<p>
 * Verifies that the JDK version is 1.5 or above and exits otherwise.
 *</p>
 */

public class JDKCheckUtility {

    public JDKCheckUtility() {
    }

    public void checkVersion() {
        String javaversion = System.getProperty("java.version");

        // Compare the leading "major.minor" part of the version string
        BigDecimal bd = new BigDecimal(javaversion.substring(0, Math.min(3, javaversion.length())));
        if (bd.compareTo(new BigDecimal("1.5"))<0) {
            System.out.println("Java Version is "+javaversion);
            System.out.println("The server can be started only with the Java Version 1.5 and above only");
            System.out.println("Set the PATH to 1.5 above version of java and restart the server.");
            // Exit status 1 is what JDKCheckUtilityTest expects below 1.5.
            System.exit(1);
        }
    }

    public static void main(String[] args) {
        JDKCheckUtility jdk = new JDKCheckUtility();
        jdk.checkVersion();
    }
}
