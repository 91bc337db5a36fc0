/*
 * Runs one management action against a vCenter from the command line and reports the outcome
 * through its output and exit status. main checks the argument count and hands args to
 * initializeArgumentValues, which fills a map keyed by the class constants and prompts for any
 * missing username or password. main reads host, credentials, action and parameters from that map,
 * connects through VCenter and registers a shutdown hook that disconnects. A case-insensitive
 * if/else chain checks each action's parameter count and calls the matching VCenter method, whose
 * boolean result picks the success message or exit status 1; exceptions also end in exit status 1.
 */
package com.soltevo.tools.vmtools;

import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.Console;
import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class VmTools {

	/**
	 * Map keys shared by initializeArgumentValues and main; every value is a String except the one
	 * under PARAMETERS_KEY, which is a String[].
	 */
	private static final String HOSTNAME_KEY = "hostname";
	private static final String USERNAME_KEY = "username";
	private static final String PASSWORD_KEY = "password";
	private static final String ACTION_KEY = "action";
	private static final String PARAMETERS_KEY = "parameters";
	private static final String VERBOSE_KEY = "verbose";

	private static void printUsage() {
		System.out.println("\n" + 
		"Usage: VmTools VCENTER [-u USERNAME] [-p PASSWORD] -a ACTION <PARAMETERS>...\n" + 
		"ACTION:\n" +
		"\tlistvms \t\t\t\t\t\t\t List all Virtual Machines on VCENTER\n" +
		"\tpoweron <VM NAME> \t\t\t\t\t\t Power on the VM with given <VM NAME>\n" +
		"\tpoweroff <VM NAME> \t\t\t\t\t\t Power off the VM with given <VM NAME>\n" +
		"\tclonevm <VM NAME> <NEW VM NAME> \t\t\t\t Clone the given <VM NAME> to a new vm called <NEW NAME>\n" +
		"\tdeletevm <VM NAME> \t\t\t\t\t\t Delete the VM name <VM NAME>\n" +
		"\tdeployova \t\t\t\t\t\t\t Deploy <OVA PATH> to <DESTINATION> on <DATASTORE NAME> with new name <NEW VM NAME>\n" +
		"\t\t<OVA PATH> <HOST NAME> <NEW VM NAME> <DATASTORE NAME> \n" +
		"\tdeployovatocluster\n" +
		"\t\t<OVA PATH> <CLUSTER NAME> <NEW VM NAME> <DATASTORE NAME> \n" +
		"\tdeployovatopool\n" +
		"\t\t<OVA PATH> <RESOURCE POOL NAME> <NEW VM NAME> <DATASTORE NAME> \n" +
		"\tuploadfile <FILE PATH> <DATASTORE> <DESTINATION FOLDER> \t Upload <FILE PATH> to <DESTINATION FOLDER> on <DATASTORE>\n" +
		"\tmountiso <VM NAME> <DATASTORE> <ISO PATH> \t\t\t Mount the <ISO PATH> on <VM NAME>\n" +
		"\tdisconnectcdrom <VM NAME> <CDROM DEVICE NAME> \t\t\t Disconnect <CDROM DEVICE NAME> from <VM NAME>\n" +
		"\tdisconnectallcdrom <VM NAME> \t\t\t\t\t Disconnect all Cdrom devices from <VM NAME>\n" +
		"\tchangenic <VM NAME> <NETWORK LABEL> \t\t\t\t Change NIC label on Network adapter 1 to <NETWORK LABEL>\n" +
		"\tchangenic <VM NAME> <NETWORK LABEL> <NETWORK ADAPTER> \t\t Change NIC label on <NETWORK ADAPTER> to <NETWORK LABEL>");
	}

	/**
	 * System.exit(1) never returns, so any usage path ends the process as a failure and no code
	 * after the call runs.
	 */
	private static void printUsageAndExit() {
		printUsage();
		System.exit(1);
	}

	/**
	 * The error text goes to standard error, while the usage text that follows goes to standard
	 * output.
	 */
	private static void printErrorUsageAndExit(String err) {
		System.err.println(err);
		printUsageAndExit();
	}

	/**
	 * Reads args[0] as the vCenter host, then "-u", "-p" and "-a" in any letter case, each taking
	 * the next argument as its value. Unknown tokens before "-a", and a flag in the last place with
	 * no value, are ignored.
	 */
	private static Map<String, Object> initializeArgumentValues(String[] args) {

		Map<String, Object> returnValues = new HashMap<String, Object>(0);

		int argsLength = args.length;
		
		returnValues.put(HOSTNAME_KEY, args[0]);

		// Stopping one short of the end means args[++i] always exists for a flag's value. With
		// {"vc","-u","bob","-a","listvms"}, -u takes "bob" and -a takes "listvms" at index 4; i
		// then becomes 5, so the parameters array has length 0.
		for (int i = 1; i < argsLength - 1; i++) {
			if (args[i].equalsIgnoreCase("-u")) {
				returnValues.put(USERNAME_KEY, args[++i]);
			} else if (args[i].equalsIgnoreCase("-p")) {
				returnValues.put(PASSWORD_KEY, args[++i]);
			} else if (args[i].equalsIgnoreCase("-a")) {
				returnValues.put(ACTION_KEY, args[++i]);
				// every argument after the action is taken as an action parameter
				String[] parameters = new String[argsLength - ++i];
				for(int n = 0; n < parameters.length; n++) {
					parameters[n] = args[i];
					i++;
				}
				returnValues.put(PARAMETERS_KEY, parameters);
			}

		}
		
		// Without a console the values are read as plain lines from standard input with no prompt,
		// username first and password second when both are missing.
		Scanner scanner = new Scanner(System.in);
		
		if(!returnValues.containsKey(USERNAME_KEY)) {
			String username;
			Console console = System.console();
			if (console != null) {
			    username = console.readLine("Username: ");
			} else {
				username = scanner.nextLine();
			}
			returnValues.put(USERNAME_KEY, username);
		}

		if(!returnValues.containsKey(PASSWORD_KEY)) {
			String password;
			Console console = System.console();
			if (console != null) {
			    // readPassword does not echo the typed characters, and String.valueOf turns the
			    // returned char array into a String.
			    password = String.valueOf(console.readPassword("Password: "));
			} else {
			    password = scanner.nextLine();			
			}
			returnValues.put(PASSWORD_KEY, password);
		}
		
		return returnValues;
	}

	public static void main(String[] args) {

		// At least the host and one more argument are needed, but this alone does not ensure an
		// action was given.
		if (args.length < 2) {
			printUsageAndExit();
		}

		Map<String, Object> returnValues = initializeArgumentValues(args);

		// Host, username and password are always put, and a null read result still counts as an
		// entry. Only a missing -a leaves the map at three entries; with -a it holds five, since
		// the parameters array is stored too.
		if (returnValues.size() < 4) {
			printUsageAndExit();
		}

		String hostname = (String) returnValues.get(HOSTNAME_KEY);
		String username = (String) returnValues.get(USERNAME_KEY);
		String password = (String) returnValues.get(PASSWORD_KEY);

		VCenter vc = null;

		try {

			String action = (String) returnValues.get(ACTION_KEY);
			// PARAMETERS_KEY is set together with ACTION_KEY, so once the size check passes
			// parameters is non-null, though it may have length 0.
			String[] parameters = (String[]) returnValues.get(PARAMETERS_KEY);

			// If this constructor throws, vc stays null, which the RemoteException handler uses to
			// report an unknown host rather than an action failure.
			vc = new VCenter(hostname, username, password);
			// System.exit skips the finally block, so the session is also closed as the JVM exits
			Runtime.getRuntime().addShutdownHook(new Thread(vc::disconnect));

			// Each action branch either assigns success from the call it makes or exits, so false
			// here means the VCenter call reported failure.
			boolean success = false;

			if (action.equalsIgnoreCase("listvms")) {
				System.out.println("VMs on " + hostname + ": ");
				List<VirtualMachine> vms = vc.retrieveAllVms();
				for (VirtualMachine vm : vms) {
					System.out.println("\t" + vm.getName());
				}
				success = true;
			} else if (action.equalsIgnoreCase("poweron")) {
				// printErrorUsageAndExit exits, so parameters[0] below is only reached when the
				// count is right; every later branch relies on the same rule.
				if(parameters.length != 1) {
					printErrorUsageAndExit("Invalid poweron parameters");
				}
				String vmname = parameters[0];
				System.out.println("Powering on VM: " + vmname);
				success = vc.powerOnVm(vmname);
			} else if (action.equalsIgnoreCase("poweroff")) {
				if(parameters.length != 1) {
					printErrorUsageAndExit("Invalid poweroff parameters");
				}
				String vmname = parameters[0];
				System.out.println("Powering off VM: " + vmname);
				success = vc.powerOffVm(vmname);
			} else if (action.equalsIgnoreCase("clonevm")) {
				if(parameters.length != 2) {
					printErrorUsageAndExit("Invalid clonevm parameters");
				}
				String vmName = parameters[0];
				String vmNewName = parameters[1];
				System.out.println("Cloning VM: " + vmName + " to: " + vmNewName);
				success = vc.cloneVirtualMachine(vmName, vmNewName);
			} else if (action.equalsIgnoreCase("deployova")) {
				// Three parameters call the overload without a datastore. With four, the
				// command-line order is path, host, new name, datastore, but the datastore is
				// passed to deployOvaToHost before the new name.
				if(parameters.length != 3 && parameters.length != 4) {
					printErrorUsageAndExit("Invalid deployova parameters");
				}
				String ovaPath = parameters[0];
				String destinationName = parameters[1];
				String vmNewName = parameters[2];
				if(parameters.length == 4) {
					String datastoreName = parameters[3];
					System.out.println("Deploying OVA: " + ovaPath + " to: " + datastoreName + " on: " + destinationName);
					success = vc.deployOvaToHost(ovaPath, destinationName, datastoreName, vmNewName);
				} else {
					System.out.println("Deploying OVA: " + ovaPath + " to: " + destinationName);
					success = vc.deployOvaToHost(ovaPath, destinationName, vmNewName);	
				}
			} else if (action.equalsIgnoreCase("deployovatocluster")) {
				if(parameters.length != 4) {
					printErrorUsageAndExit("Invalid deployovatocluster parameters");
				}
				String ovaPath = parameters[0];
				String destinationName = parameters[1];
				String vmNewName = parameters[2];
				String datastoreName = parameters[3];
				System.out.println("Deploying OVA: " + ovaPath + " to: " + datastoreName + " on: " + destinationName);
				// As in deployova, the datastore argument comes before the new VM name, unlike the
				// order on the command line.
				success = vc.deployOvaToCluster(ovaPath, destinationName, datastoreName, vmNewName);
			} else if (action.equalsIgnoreCase("deployovatopool")) {
				if(parameters.length != 4) {
					printErrorUsageAndExit("Invalid deployovatopool parameters");
				}
				String ovaPath = parameters[0];
				String destinationName = parameters[1];
				String vmNewName = parameters[2];
				String datastoreName = parameters[3];
				System.out.println("Deploying OVA: " + ovaPath + " to: " + datastoreName + " on: " + destinationName);
				success = vc.deployOvaToResourcePool(ovaPath, destinationName, datastoreName, vmNewName);
			} else if (action.equalsIgnoreCase("uploadfile")) {
				if(parameters.length != 3) {
					printErrorUsageAndExit("Invalid uploadfile parameters");
				}
				String filePath = parameters[0];
				String destinationDatastore = parameters[1];
				// strip double quotes from the datastore name
				destinationDatastore = destinationDatastore.replace("\"", "");
				String destinationFolderPath = parameters[2];
				// The printed destination uses the bracket form: datastore "ds1" and folder "isos"
				// show as "[ds1] isos".
				System.out.println("Uploading: " + filePath + " to: [" + destinationDatastore + "] " + destinationFolderPath);
				success = vc.uploadFile(filePath, destinationDatastore, destinationFolderPath);
			} else if (action.equalsIgnoreCase("mountiso")) {
				if(parameters.length != 3) {
					printErrorUsageAndExit("Invalid mountiso parameters");
				}
				String vmName = parameters[0];
				String destinationDatastore = parameters[1];
				String isoPathName = parameters[2];
				System.out.println("Mounting ISO: " + isoPathName + " on: " + vmName);
				success = vc.mountIso(vmName, destinationDatastore, isoPathName);
			} else if (action.equalsIgnoreCase("disconnectcdrom")) {
				if(parameters.length != 2) {
					printErrorUsageAndExit("Invalid disconnectcdrom parameters");
				}
				String vmName = parameters[0];
				String cdromName = parameters[1];
				System.out.println("Disconnecting CDROM: " + cdromName + " from: " + vmName);
				success = vc.disconnectCdromByName(vmName, cdromName);
			} else if (action.equalsIgnoreCase("disconnectallcdrom")) {
				if(parameters.length != 1) {
					printErrorUsageAndExit("Invalid disconnectallcdrom parameters");
				}
				String vmName = parameters[0];
				System.out.println("Disconnecting CDROMS from: " + vmName);
				success = vc.disconnectAllCdrom(vmName);
			} else if (action.equalsIgnoreCase("deletevm")) {
				if(parameters.length != 1) {
					printErrorUsageAndExit("Invalid deletevm parameters");
				}
				String vmName = parameters[0];
				System.out.println("Delete: " + vmName);
				success = vc.deleteVirtualMachine(vmName);
			} else if (action.equalsIgnoreCase("changenic")) {
				int paramLength = parameters.length;
				// Two parameters use the overload that, by its message, targets Network adapter 1;
				// a third names the adapter explicitly.
				if(paramLength < 2 || paramLength > 3) {
					printErrorUsageAndExit("Invalid changenic parameters");
				}
				String vmName = parameters[0];
				String networkLabel = parameters[1];
				if(paramLength == 3) {
					String nicAdapter = parameters[2];
					System.out.println("Changing NIC: " + nicAdapter + " label to: " + networkLabel);
					success = vc.changeNetworkLabel(vmName, nicAdapter, networkLabel);
				} else {
					System.out.println("Changing Network adapter 1 Label to: " + networkLabel);
					success = vc.changeNetworkLabel(vmName, networkLabel);
				}
			} else {
				// An unrecognized action exits here, so the success or failure message below is
				// only printed for a known action.
				printErrorUsageAndExit("Invalid action: " + action);
			}
			System.out.println();
			if (success)
				System.out.println(action + " action was performed successfully");
			else{
				System.out.println(action + " action FAILED");
				// Only a false result exits here. On success main returns normally: the finally
				// block disconnects, and the registered hook calls disconnect again as the JVM
				// ends.
				System.exit(1);
			}
		} catch (EntityNotFoundException e) {
			// Only the message is printed for these two exception types, with no stack trace.
			System.err.println(e.getMessage());
			System.exit(1);
		} catch (FileNotFoundException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		} catch (RemoteException e) {
			// InvalidLogin is a RemoteException subtype, so it is checked first. Any other remote
			// failure while connecting is reported as an unknown host, one during the action as is.
			if (e instanceof InvalidLogin) {
				System.err.println("Invalid VCenter Login");
			} else if (vc == null) {
				System.err.println("Unknown Host : " + hostname);
			} else {
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
			System.exit(1);
		} catch (Exception e) {
			// Any other failure, including runtime exceptions from VCenter, prints both the
			// message and the stack trace before exiting with status 1.
			System.err.println(e.getMessage());
			e.printStackTrace();
			System.exit(1);
		} finally {
			// vc stays null when the constructor throws. System.exit halts the JVM, so this block
			// does not run on the paths that exit inside the try or the catch blocks; there the
			// shutdown hook disconnects.
			if (vc != null)
				vc.disconnect();
		}
	}
}
