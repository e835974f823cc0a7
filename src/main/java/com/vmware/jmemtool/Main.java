/*
 * Lists the local JVMs found through the Attach API and prints each one's heap and non-heap bytes
 * in use, read over JMX from the java.lang:type=Memory MBean. main first calls parseOptions, which
 * fills the static doGC flag and pidArgs set that the rest of the code reads later. It then
 * enumerates the VMs and prints a header. For each selected VM, dumpProcess gets a connector
 * address from getJMXURL, connects, gathers memory figures through getProcMemoryUsage and prints
 * one row.
 */
package com.vmware.jmemtool;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.lang.management.MemoryUsage;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class Main {
    private static final String CONNECTOR_ADDRESS_PROPERTY =
            "com.sun.management.jmxremote.localConnectorAddress";

    /**
     * Six-wide left-aligned id, two twelve-wide right-aligned numbers, then the display name; the
     * header and data rows share it so the columns line up.
     */
    private static final String OUTPUT_FORMAT = "%-6s  %12s  %12s  %s\n";

    /**
     * Attaches only long enough to read the local connector address, and detaches in the finally
     * block even when starting the agent or parsing the URL throws.
     */
    static JMXServiceURL getJMXURL(VirtualMachineDescriptor vmd) throws Exception {
        VirtualMachine vm = VirtualMachine.attach(vmd.id());

        try {
            String connectorAddress = vm.getAgentProperties().getProperty(CONNECTOR_ADDRESS_PROPERTY);

            // Once the agent is started, the same property is read again to get the new address.
            if (connectorAddress == null) { // JMX agent is not enabled
                vm.startLocalManagementAgent();

                connectorAddress = vm.getAgentProperties().getProperty(CONNECTOR_ADDRESS_PROPERTY);
            }

            return new JMXServiceURL(connectorAddress);
        } finally {
            vm.detach();
        }
    }

    static void dumpProcess(VirtualMachineDescriptor proc) throws Exception {
        String id = proc.id();
        String displayName = proc.displayName();
        JMXServiceURL url = getJMXURL(proc);

        // The connector is closed in the finally block whether or not the memory read succeeds.
        JMXConnector c = JMXConnectorFactory.connect(url);
        try {
            MBeanServerConnection mbsConn = c.getMBeanServerConnection();

            ProcMemoryUsage pmu = getProcMemoryUsage(mbsConn);

            System.out.printf(OUTPUT_FORMAT, id, pmu.heapMemory.getUsed(), pmu.nonHeapMemory.getUsed(), displayName);
        } finally {
            c.close();
        }
    }

    private static class ProcMemoryUsage {
        public MemoryUsage heapMemory;
        public MemoryUsage nonHeapMemory;
    }

    private static ProcMemoryUsage getProcMemoryUsage(MBeanServerConnection mbsConn) throws Exception {
        ObjectName on = new ObjectName("java.lang:type=Memory");

        // doGC is set only by -g during parseOptions, which main runs before any process is
        // queried; when set, gc is invoked three times before usage is read.
        if (doGC) {
            mbsConn.invoke(on, "gc", null, null);
            mbsConn.invoke(on, "gc", null, null);
            mbsConn.invoke(on, "gc", null, null);
        }

        CompositeDataSupport heapMemoryValue = (CompositeDataSupport) mbsConn.getAttribute(on, "HeapMemoryUsage");
        CompositeDataSupport nonHeapMemoryValue = (CompositeDataSupport) mbsConn.getAttribute(on, "NonHeapMemoryUsage");

        ProcMemoryUsage pmu = new ProcMemoryUsage();

        pmu.heapMemory = getMemoryUsage(heapMemoryValue);
        pmu.nonHeapMemory = getMemoryUsage(nonHeapMemoryValue);

        return pmu;
    }

    /**
     * Rebuilds a MemoryUsage from the composite's init, used, committed and max entries, each
     * unboxed from Long.
     */
    private static MemoryUsage getMemoryUsage(CompositeDataSupport cds) {
        return new MemoryUsage(
                (Long) cds.get("init"),
                (Long) cds.get("used"),
                (Long) cds.get("committed"),
                (Long) cds.get("max"));
    }

    static List<VirtualMachineDescriptor> enumProcs() {
        return VirtualMachine.list();
    }

    /**
     * Prints usage and exits the JVM with the given status, so callers never continue past it.
     */
    private final static void Usage(int exitStatus) {
        System.err.println("Usage: localmon [-g] [pid...]");
        System.err.println("Usage: localmon -h  : print this help");
        System.exit(exitStatus);
    }

    private static Set<String> pidArgs = new HashSet<String>();
    private static boolean doGC = false;

    /**
     * Leading arguments that start with "-" are options, and the first other argument ends option
     * scanning. For example, "-g 12 34" sets doGC and stores {"12","34"}, while "12 -g" exits with
     * status 1 because "-g" fails parseInt.
     */
    private static void parseOptions(String[] args) {
        int i;

        for (i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                if (args[i].equals("-h")) {
                    Usage(0);
                } else if (args[i].equals("-g")) {
                    doGC = true;
                } else {
                    System.err.println("Unknown option: " + args[i]);
                    Usage(1);
                }
            } else
                break;
        }

        for ( ; i < args.length; i++) {
            try {
                Integer.parseInt(args[i]);
                // Ids are kept as strings so they can be compared directly with
                // VirtualMachineDescriptor.id(); the set drops duplicates.
                pidArgs.add(args[i]);
            } catch (Exception e) {
                System.err.println("Invalid process ID " + args[i]);
                Usage(1);
            }
        }
    }

    public static void main(String[] args) {
        parseOptions(args);

        List<VirtualMachineDescriptor> procs = enumProcs();

        System.out.printf(OUTPUT_FORMAT, "ID", "HEAP USED", "NONHEAP USED", "DISPLAY NAME");
        System.out.printf(OUTPUT_FORMAT, "--", "---------", "------------", "------------");
        for (VirtualMachineDescriptor proc : procs) {
            // Skips this tool's own JVM, whose display name is the main class name followed by its
            // arguments.
            if (proc.displayName().split(" ")[0].equals(Main.class.getName())) // Exclude myself
                continue;
            // An empty pidArgs selects every process; otherwise only listed ids are dumped.
            if (pidArgs.size() > 0 && !pidArgs.contains(proc.id()))
                continue;

            // Catching per process keeps one unreachable JVM from stopping the rest of the
            // listing.
            try {
                dumpProcess(proc);
            } catch (Exception e) {
                System.err.println("Unable to connect to pid " + proc.id() + ": " + e.toString());
            }
        }
    }
}
