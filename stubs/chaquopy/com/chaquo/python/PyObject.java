// Stand-in for Chaquopy's com.chaquo.python.PyObject over a Jython object (see Python.java).
package com.chaquo.python;

import org.python.core.Py;

public class PyObject {
    private final org.python.core.PyObject object;

    PyObject(final org.python.core.PyObject object) {
        this.object = object;
    }

    public PyObject callAttr(final String name, final Object... args) {
        final org.python.core.PyObject[] pyArgs = new org.python.core.PyObject[args.length];
        for (int i = 0; i < args.length; i++) {
            pyArgs[i] = Py.java2py(args[i]);
        }
        // A None result comes back wrapped in this stub, never as null, unlike Chaquopy, which
        // gives null for None.
        return new PyObject(object.__getattr__(name).__call__(pyArgs));
    }

    public boolean toBoolean() {
        return object.__nonzero__();
    }

    @Override
    public String toString() {
        return object.__unicode__().getString();
    }
}
