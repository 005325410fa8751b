// Stand-in for the host of TiVo's HME SDK, which no reachable registry serves. It starts an
// application's factory and the application, and reads the remote's key codes from standard
// input, one number a line, in place of a TiVo box.
package com.tivo.hme.host.sample;

import com.tivo.hme.interfaces.IArgumentList;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.sdk.Application;
import com.tivo.hme.sdk.Factory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;

/**
 * Usage: Main &lt;application class&gt; [arguments for its factory]
 */
public class Main {
    public static void main(String[] args) throws Exception {
        Application app = open(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (app.isActive() && (line = in.readLine()) != null) {
            try {
                int code = Integer.parseInt(line.trim());
                app.handleKeyPress(code, code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the named class's factory on the other arguments, then makes the application and
     * calls its init.
     */
    public static Application open(String[] args) throws Exception {
        Class appClass = Class.forName(args[0]);
        Class[] nested = appClass.getClasses();
        Factory factory = null;
        for (int i = 0; i < nested.length && factory == null; i++) {
            if (Factory.class.isAssignableFrom(nested[i]) && Modifier.isStatic(nested[i].getModifiers())) {
                factory = (Factory) nested[i].newInstance();
            }
        }
        Application app = factory.createApplication(appClass, new ArgumentList(args, 1));
        app.init(new IContext() {
        });
        return app;
    }

    static class ArgumentList implements IArgumentList {
        String[] args;
        int next;

        ArgumentList(String[] args, int next) {
            this.args = args;
            this.next = next;
        }

        public int getRemainingCount() {
            return args.length - next;
        }

        public String shift() {
            return args[next++];
        }
    }
}
