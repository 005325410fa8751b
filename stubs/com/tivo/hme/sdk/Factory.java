// Stand-in for TiVo's HME SDK, which no reachable registry serves: only what Mahjongg calls.
package com.tivo.hme.sdk;

import com.tivo.hme.interfaces.IArgumentList;

/**
 * Makes the applications of one program. An application's public static nested subclass is the
 * one the host starts.
 */
public class Factory {
    protected void init(IArgumentList args) {
    }

    /**
     * The host's part: starts this factory with the arguments after the class name, then makes an
     * application of that class, joined to this factory and a 640 x 480 root view.
     */
    public Application createApplication(Class appClass, IArgumentList args) throws Exception {
        init(args);
        Application app = (Application) appClass.newInstance();
        app.factory = this;
        app.root = new View(null, 0, 0, 640, 480);
        return app;
    }
}
