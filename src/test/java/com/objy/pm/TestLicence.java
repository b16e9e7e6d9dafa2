package com.objy.pm;

/**
 * Test support only: gives the answers a licensed host's licence server would give.
 */
public class TestLicence {

    public static void grant() {
        grant(0);
    }

    /** Licences the library version for at most nodes vertices and edges (0: no limit). */
    public static void grant(long nodes) {
        Access.licensedVersion = 3.4f;
        Access.licensedNodes = nodes;
    }

    public static void revoke() {
        Access.licensedVersion = null;
        Access.licensedNodes = null;
    }

    /** Runs a tool's or program's main behind the test licence, in a process of its own. */
    public static void main(String[] args) throws Exception {
        grant();
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) rest);
    }
}
