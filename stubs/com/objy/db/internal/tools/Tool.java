// Stand-in for the host object-database API: an administration tool run in-process: the federation tools the
// project runs (createfd, deletefd, importplacement, createcontainers, liststorage, lockmonitor, cleanupfd).
package com.objy.db.internal.tools;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.objy.db.app.ooFDObj;

public class Tool
{
    static final Set<String> NAMES = new HashSet<String>(Arrays.asList("createfd", "deletefd", "importplacement",
            "createcontainers", "liststorage", "lockmonitor", "cleanupfd"));
    static final String DEFAULT_PLACEMENT = "IG.pmd";

    private final String name;

    Tool(String name)
    {
        this.name = name;
    }

    public void execute(ToolParameters parameters, StringToolOutputSink output)
    {
        if (name.equals("createfd"))
        {
            String dir = parameters.get("fddirpath");
            File boot = new File(dir, parameters.get("fdname") + ".boot");
            if (!new File(dir).isDirectory())
                output.err("The directory " + dir + " does not exist.");
            else if (boot.exists())
                output.err("The federation " + boot + " already exists.");
            else
            {
                ooFDObj.create(boot, parameters.get("fdname"), Long.parseLong(parameters.get("pagesize")));
                output.out("Created federation " + boot);
            }
            return;
        }
        File boot = new File(parameters.get("bootfile"));
        if (!boot.isFile())
        {
            output.err("The boot file " + boot + " does not exist.");
            return;
        }
        if (name.equals("deletefd"))
        {
            ooFDObj.remove(boot);
            output.out("Deleted federation " + boot);
        }
        else if (name.equals("importplacement"))
        {
            String model = parameters.get("infile");
            if (!DEFAULT_PLACEMENT.equals(model) && !new File(model).isFile())
                output.err("The placement model " + model + " does not exist.");
            else
                output.out("Imported placement model " + model + ": objects are placed by class and relation.");
        }
        else if (name.equals("createcontainers"))
            output.out("Default placers place into containers made on demand; none made ahead.");
        else if (name.equals("liststorage"))
        {
            output.out("+----------------------------------------");
            output.out("| Storage location: " + ooFDObj.localHost() + " " + boot.getAbsoluteFile().getParent());
            output.out("+----------------------------------------");
            output.out("");
        }
        else if (name.equals("lockmonitor"))
        {
            output.out("UID HostID PID TransID APID M T FdbID DbID OclID");
        }
        else if (name.equals("cleanupfd"))
        {
            output.err("Invalid value for the transaction ID " + parameters.get("transaction")
                    + ": a transaction of this store ends with its process.");
        }
    }
}
