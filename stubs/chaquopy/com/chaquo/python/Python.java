// Stand-in for Chaquopy's com.chaquo.python.Python, whose CPython needs Android's native
// libraries: it hands on to Jython, which imports the app's modules (src/main/python) from the
// class path. Used by the tests and the start; the app compiles against the real chaquopy_java.
package com.chaquo.python;

import java.util.Properties;

import org.python.core.PySystemState;
import org.python.core.imp;

public class Python {
    private static Python instance;

    // Stand-in for Python.Platform: what start is given.
    public abstract static class Platform {
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    /**
     * The platform argument is ignored in this stub; Chaquopy's start uses it to set up the
     * interpreter.
     */
    public static synchronized void start(final Platform platform) {
        if (instance != null) {
            throw new IllegalStateException("Python already started");
        }
        final Properties props = new Properties();
        props.setProperty("python.import.site", "false");
        props.setProperty("python.cachedir.skip", "true");
        PySystemState.initialize(System.getProperties(), props, new String[0], Python.class.getClassLoader());
        instance = new Python();
    }

    public static synchronized Python getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Python is not started");
        }
        return instance;
    }

    public PyObject getModule(final String name) {
        return new PyObject(imp.importName(name, true));
    }
}
