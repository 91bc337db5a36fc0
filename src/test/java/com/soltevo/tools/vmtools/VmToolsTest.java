/*
 * Drives the remaining VmTools actions through Cli child runs and checks results through a direct
 * VCenter connection opened once for the class. The tests use the inventory at Cli.HOST
 * (datacenter DC0, host DC0_H0, cluster DC0_C0, datastore LocalDS_0, the networks "VM Network" and
 * "Lab Network") and change VM state there, so helpers such as powerOn first bring VMs to a known
 * state. cliMistakes covers the usage text, unknown action, bad parameter count, unknown VM, wrong
 * password and login read from stdin.
 */
package com.soltevo.tools.vmtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualCdromIsoBackingInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualEthernetCardOpaqueNetworkBackingInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.VirtualMachine;

import org.junit.BeforeClass;
import org.junit.Test;

public class VmToolsTest {

	/**
	 * One connection for all tests, opened in connect.
	 */
	static VCenter vc;

	@BeforeClass
	public static void connect() throws Exception {
		vc = Cli.vCenter();
	}

	/**
	 * Powers on only when needed, since tests share VMs and run in any order.
	 */
	static void powerOn(String vmName) throws Exception {
		if (vc.retrieveVmByName(vmName).getRuntime().getPowerState() != VirtualMachinePowerState.poweredOn)
			vc.powerOnVm(vmName);
	}

	@Test
	public void listVms() throws Exception {
		Cli cli = Cli.action("listvms");
		assertEquals(0, cli.exitCode);
		// Listing starts with a header naming the host.
		assertTrue(cli.out.startsWith("VMs on " + Cli.HOST + ":"));
		// Four VMs expected in the inventory.
		for (String vmName : new String[] {"DC0_H0_VM0", "DC0_H0_VM1", "DC0_C0_RP0_VM0", "DC0_C0_RP0_VM1"})
			assertTrue(cli.lists(vmName));
	}

	@Test
	public void powerOffAndOn() throws Exception {
		// The VM is on first, so the first poweroff must succeed.
		powerOn("DC0_H0_VM0");
		VirtualMachine vm = vc.retrieveVmByName("DC0_H0_VM0");

		assertEquals(0, Cli.action("poweroff", "DC0_H0_VM0").exitCode);
		assertEquals(VirtualMachinePowerState.poweredOff, vm.getRuntime().getPowerState());
		// A second poweroff fails with exit 1 and the FAILED line on stdout, not stderr.
		Cli again = Cli.action("poweroff", "DC0_H0_VM0");
		assertEquals(1, again.exitCode);
		assertTrue(again.out.contains("poweroff action FAILED"));

		assertEquals(0, Cli.action("poweron", "DC0_H0_VM0").exitCode);
		assertEquals(VirtualMachinePowerState.poweredOn, vm.getRuntime().getPowerState());
	}

	@Test
	public void cloneAndDelete() throws Exception {
		// Millisecond suffix keeps the clone name unique; deletevm then removes it from the
		// listing.
		String clone = "clone-" + System.currentTimeMillis();
		assertEquals(0, Cli.action("clonevm", "DC0_H0_VM1", clone).exitCode);
		assertTrue(Cli.action("listvms").lists(clone));
		assertEquals(0, Cli.action("deletevm", clone).exitCode);
		assertFalse(Cli.action("listvms").lists(clone));
	}

	@Test
	public void mountIsoAndDisconnectCdroms() throws Exception {
		// Drives are checked while the VM is on, where connect state matters.
		powerOn("DC0_H0_VM1");
		VirtualMachine vm = vc.retrieveVmByName("DC0_H0_VM1");

		assertEquals(0, Cli.action("mountiso", "DC0_H0_VM1", "LocalDS_0", "iso/test.iso").exitCode);
		// The first drive found must hold the mounted image and be connected.
		VirtualCdrom cdrom = VirtualMachineUtil.findVirtualCdroms(vm).get(0);
		assertEquals("[LocalDS_0] /iso/test.iso", ((VirtualCdromIsoBackingInfo) cdrom.getBacking()).getFileName());
		assertTrue(cdrom.getConnectable().isConnected());

		// Disconnects a single drive by its label "CD/DVD drive 1".
		assertEquals(0, Cli.action("disconnectcdrom", "DC0_H0_VM1", "CD/DVD drive 1").exitCode);
		assertFalse(VirtualMachineUtil.findVirtualCdroms(vm).get(0).getConnectable().isConnected());

		// Mounts again so disconnectallcdrom has a connected drive to act on.
		assertEquals(0, Cli.action("mountiso", "DC0_H0_VM1", "LocalDS_0", "iso/test.iso").exitCode);
		assertEquals(0, Cli.action("disconnectallcdrom", "DC0_H0_VM1").exitCode);
		for (VirtualCdrom each : VirtualMachineUtil.findVirtualCdroms(vm))
			assertFalse(each.getConnectable().isConnected());
	}

	/**
	 * Network name behind the adapter with that label, or null when none matches; a backing of
	 * another type throws ClassCastException.
	 */
	static String networkOf(String vmName, String adapter) {
		for (VirtualDevice device : vc.retrieveVmByName(vmName).getConfig().getHardware().getDevice())
			if (device.getDeviceInfo().getLabel().equals(adapter))
				return ((VirtualEthernetCardNetworkBackingInfo) device.getBacking()).getDeviceName();
		return null;
	}

	@Test
	public void changeNic() throws Exception {
		// Switching twice makes the final network differ from the one set just before, whatever
		// the VM started on.
		assertEquals(0, Cli.action("changenic", "DC0_C0_RP0_VM1", "VM Network").exitCode);
		assertEquals(0, Cli.action("changenic", "DC0_C0_RP0_VM1", "Lab Network").exitCode);
		assertEquals("Lab Network", networkOf("DC0_C0_RP0_VM1", "Network adapter 1"));

		// Same switch with the adapter named explicitly.
		assertEquals(0, Cli.action("changenic", "DC0_H0_VM0", "VM Network", "Network adapter 1").exitCode);
		assertEquals(0, Cli.action("changenic", "DC0_H0_VM0", "Lab Network", "Network adapter 1").exitCode);
		assertEquals("Lab Network", networkOf("DC0_H0_VM0", "Network adapter 1"));

		// Puts an opaque network backing on the NIC through a direct reconfigure, then changenic
		// must replace it with a standard network backing.
		VirtualMachine vm = vc.retrieveVmByName("DC0_C0_RP0_VM1");
		// Stays null if no adapter has the label, making setBacking throw.
		VirtualEthernetCard nic = null;
		for (VirtualDevice device : vm.getConfig().getHardware().getDevice())
			if (device.getDeviceInfo().getLabel().equals("Network adapter 1"))
				nic = (VirtualEthernetCard) device;
		VirtualEthernetCardOpaqueNetworkBackingInfo opaque = new VirtualEthernetCardOpaqueNetworkBackingInfo();
		opaque.setOpaqueNetworkId("switch-1");
		opaque.setOpaqueNetworkType("nsx.LogicalSwitch");
		nic.setBacking(opaque);
		VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
		spec.setOperation(VirtualDeviceConfigSpecOperation.edit);
		spec.setDevice(nic);
		assertTrue(vc.getVmwareService().performVmReconfigSpec(vm, new VirtualDeviceConfigSpec[] {spec}));
		assertEquals(0, Cli.action("changenic", "DC0_C0_RP0_VM1", "VM Network").exitCode);
		assertEquals("VM Network", networkOf("DC0_C0_RP0_VM1", "Network adapter 1"));

		Cli unknown = Cli.action("changenic", "DC0_H0_VM0", "No Network");
		assertEquals(1, unknown.exitCode);
		assertTrue(unknown.err.contains("Network label: No Network not found"));
	}

	@Test
	public void shutdownVm() throws Exception {
		powerOn("DC0_C0_RP0_VM0");
		// Shutdown goes through VCenter directly, and the VM must end powered off.
		assertTrue(vc.shutdownVm("DC0_C0_RP0_VM0"));
		assertEquals(VirtualMachinePowerState.poweredOff, vc.retrieveVmByName("DC0_C0_RP0_VM0").getRuntime().getPowerState());
	}

	@Test
	public void cliMistakes() throws Exception {
		// Host alone is too few arguments: exit 1 with usage on stdout.
		Cli tooFew = Cli.run("", Cli.HOST);
		assertEquals(1, tooFew.exitCode);
		assertTrue(tooFew.out.contains("Usage: VmTools"));

		// Unknown action prints its error on stderr and usage on stdout.
		Cli unknownAction = Cli.action("reboot");
		assertEquals(1, unknownAction.exitCode);
		assertTrue(unknownAction.err.contains("Invalid action: reboot"));
		assertTrue(unknownAction.out.contains("Usage: VmTools"));

		Cli parameterCount = Cli.action("poweron");
		assertEquals(1, parameterCount.exitCode);
		assertTrue(parameterCount.err.contains("Invalid poweron parameters"));

		Cli unknownVm = Cli.action("poweron", "NO_SUCH_VM");
		assertEquals(1, unknownVm.exitCode);
		assertTrue(unknownVm.err.contains("NO_SUCH_VM not found"));

		Cli wrongPassword = Cli.run("", Cli.HOST, "-u", Cli.USER, "-p", Cli.PASSWORD + "-wrong", "-a", "listvms");
		assertEquals(1, wrongPassword.exitCode);
		assertTrue(wrongPassword.err.contains("Invalid VCenter Login"));

		// Without -u and -p, user and password are read as two lines from stdin.
		Cli prompted = Cli.run(Cli.USER + "\n" + Cli.PASSWORD + "\n", Cli.HOST, "-a", "listvms");
		assertEquals(0, prompted.exitCode);
		assertTrue(prompted.lists("DC0_H0_VM0"));
	}
}
