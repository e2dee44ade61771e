package com.bridarix.impl.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.ProtectionDomain;

public class Env {

  public static final String PROJECT_NAME = "bridarix";

  public static final String UNIX_LOG_DIR = "log";
  public static final String WINDOWS_LOG_DIR = "LogFiles";

  /** Find the BridaRix home dir from the override, BRIDARIX_HOME, or the location of the supplied class. */
  public static String homeDir(final Class<?> clazz, String homeDir) {

    // Did the user give us an override via properties?
    if (homeDir == null) {
      // A system property takes precedence over the environment variable of the same name. The
      // same rule applies to the other directories below.
      homeDir = System.getProperty("BRIDARIX_HOME", System.getenv("BRIDARIX_HOME"));
    }
    if (homeDir == null) {
      // Get the jar directory containing this class
      final File classDir = getContainingDirectory(clazz);
      // Assume a Linux package layout and go up one
      homeDir = classDir.getParentFile().getAbsolutePath();
    }

    final File homeFile = new File(homeDir);
    // Whichever source supplied it, the home directory must exist.
    if (!homeFile.exists()) {
      throw new IllegalStateException("BridaRix home directory " + homeFile.getAbsolutePath() + " does not exist.");
    }

    return homeDir;
  }

  /** Determine if the supplied BridaRix homedir is a package install. */
  public static boolean isPackage(final String homeDir) {
    final File etcFile = new File(homeDir, "etc");
    // A package install is recognised only by the marker file home/etc/.package.ver.
    final File pkgFile = new File(etcFile, ".package.ver");
    return pkgFile.exists();
  }

  /** Determine the installation specific Configuration Directory. */
  public static String configDir(String cfgDir, final String homeDir) {

    if (cfgDir == null) {
      cfgDir = System.getProperty("BRIDARIX_CFGDIR", System.getenv("BRIDARIX_CFGDIR"));
    }
    if (cfgDir == null)
    {
      // Have we deduced that we are in a tarball layout?
      File cfgFile;
      if (!isPackage(homeDir)) {
        // Then assume that there is an etc within the var dir.
        File homeVarDir = new File(homeDir, "var");
        // Non-package layout: home/var/etc.
        cfgFile = new File(homeVarDir, "etc");
      } else {

        if (isWindows()) {
          // Use the AllUsers profile directory on windows
          String allUsersProfile = System.getenv("ALLUSERSPROFILE");
          if (allUsersProfile==null) {
            // Used when ALLUSERSPROFILE is not set.
            allUsersProfile = "C:\\ProgramData";
          }
          File profileDir = new File(allUsersProfile);
          cfgFile = new File(profileDir, PROJECT_NAME);
        } else {

          // Use the traditional Global config location for UNIX
          File etcDir = new File("/etc");
          cfgFile = new File(etcDir, PROJECT_NAME);
        }
      }
      cfgDir = cfgFile.getAbsolutePath();
    }

    return cfgDir;
  }

  /** Determine the installation specific Variable Files Directory. */
  public static String varDir(String varDir, final String homeDir) {

    if (varDir == null) {
      varDir = System.getProperty("BRIDARIX_VARDIR", System.getenv("BRIDARIX_VARDIR"));
    }
    if (varDir == null)
    {
      // Have we deduced that we are in a tarball layout?
      File varFile;
      if (!isPackage(homeDir)) {
        // Then assume that there is an var within the home dir.
        File homeVarDir = new File(homeDir, "var");
        // Non-package layout: home/var/opt.
        varFile = new File(homeVarDir, "opt");
      } else {

        if (isWindows()) {
          // Use the AllUsers profile directory on windows
          String allUsersProfile = System.getenv("ALLUSERSPROFILE");
          if (allUsersProfile==null) {
            allUsersProfile = "C:\\ProgramData";
          }
          File profileDir = new File(allUsersProfile);
          varFile = new File(profileDir, PROJECT_NAME);
        } else {

          // Use the traditional Global opt location for UNIX
          File optDir = new File("/var/opt");
          varFile = new File(optDir, PROJECT_NAME);
        }
      }
      varDir = varFile.getAbsolutePath();
    }

    return varDir;
  }

  /** Determine the installation specific Log File Directory. */
  public static String logDir(String logDir, final File varDir, final String homeDir) {

    if (logDir == null) {
      logDir = System.getProperty("BRIDARIX_LOGDIR", System.getenv("BRIDARIX_LOGDIR"));
    }
    if (logDir == null)
    {
      File logFile;
      // On Windows the log dir is always varDir/LogFiles, package or not, so varDir must be
      // non-null here.
      if (isWindows()) {
        // Set the LogDir below the BRIDARIX_VARDIR by default
        logFile = new File(varDir, WINDOWS_LOG_DIR);
      } else if (isPackage(homeDir)) {
        // Use the traditional Global log location for UNIX
        File varLogDir = new File("/var/log");
        logFile = new File(varLogDir, PROJECT_NAME);
      } else {

        // Use locally module specific log when untarred in a Tarball of source layout
        File home = new File(homeDir);
        File var = new File(home, "var");
        logFile = new File(var, UNIX_LOG_DIR);
      }
      logDir = logFile.getAbsolutePath();
    }

    return logDir;
  }

  /** Determine the installation specific Tempory Directory. */
  public static String tmpDir(String tmpDir, final File varDir) {

    if (tmpDir == null) {
      tmpDir = System.getProperty("BRIDARIX_TEST_TEMP", System.getenv("BRIDARIX_TEST_TEMP"));
    }
    if (tmpDir == null) {
      // Unlike the other lookups, TEMP and TMPDIR are read only as system properties.
      tmpDir = System.getProperty(isWindows() ? "TEMP" : "TMPDIR");
    }

    if (tmpDir == null) {
      // Special Windows places
      if (isWindows()) {
        String profile = System.getProperty("USERPROFILE", System.getenv("USERPROFILE"));
        if (profile != null) {
          tmpDir = profile + File.separator + "AppData" + File.separator + "Local" + File.separator + "Temp";
        } else {
          // Just place tmp under the var folder
          tmpDir = varDir.getAbsolutePath();
        }
      } else {
        tmpDir = "/tmp";
      }
    }

    return tmpDir;
  }

  public static boolean isWindows() {
    return System.getProperty("os.name").toLowerCase().startsWith("windows");
  }

  public static boolean isLinux() {
    return System.getProperty("os.name").toLowerCase().contains("linux");
  }

  public static File getContainingDirectory(final Class<?> clazz) {
    final ProtectionDomain domain = clazz.getProtectionDomain();
    final URL urlPath = domain.getCodeSource().getLocation();
    try {
      File pathFile = new File(urlPath.toURI());
      // Running from a classes directory, the code source location is that directory itself. From
      // a jar, it is the jar file, so its parent is returned.
      if (pathFile.isDirectory()) {
        return pathFile;
      } else {
        return pathFile.getParentFile();
      }
    } catch (URISyntaxException ue) {
      throw new IllegalStateException("URI Syntax error ", ue);
    }
  }
}
