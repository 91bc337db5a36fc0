/*
 * Tests OVA deployment through the command line and ArchiveUtils.extractOva directly. setUp writes
 * one small OVA into the class-wide temporary folder and opens a direct VCenter connection used to
 * check placement of deployed VMs. Each deployed VM gets a unique name from newName, since the
 * tests never delete them. extractOva is also checked for leaking file handles and for refusing
 * entries that leave the target directory.
 */
package com.soltevo.tools.vmtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.VirtualCdromIsoBackingInfo;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OvaDeployerTest {

	/** One VM with one disk on a SCSI controller, and no CD-ROM. */
	static final String OVF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<Envelope xmlns=\"http://schemas.dmtf.org/ovf/envelope/1\" xmlns:ovf=\"http://schemas.dmtf.org/ovf/envelope/1\""
			+ " xmlns:rasd=\"http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/CIM_ResourceAllocationSettingData\""
			+ " xmlns:vssd=\"http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/CIM_VirtualSystemSettingData\">"
			+ "<References><File ovf:id=\"file1\" ovf:href=\"disk1.vmdk\" ovf:size=\"4096\"/></References>"
			+ "<DiskSection><Info>Disks</Info><Disk ovf:diskId=\"disk1\" ovf:fileRef=\"file1\" ovf:capacity=\"1\""
			+ " ovf:capacityAllocationUnits=\"byte * 2^20\"/></DiskSection>"
			+ "<VirtualSystem ovf:id=\"vm\"><Info>VM</Info><Name>vm</Name><VirtualHardwareSection><Info>Hardware</Info>"
			+ "<System><vssd:ElementName>Hardware</vssd:ElementName><vssd:InstanceID>0</vssd:InstanceID>"
			+ "<vssd:VirtualSystemType>vmx-13</vssd:VirtualSystemType></System>"
			+ "<Item><rasd:ElementName>SCSI Controller 0</rasd:ElementName><rasd:InstanceID>1</rasd:InstanceID>"
			+ "<rasd:ResourceSubType>lsilogic</rasd:ResourceSubType><rasd:ResourceType>6</rasd:ResourceType></Item>"
			+ "<Item><rasd:AddressOnParent>0</rasd:AddressOnParent><rasd:ElementName>Hard disk 1</rasd:ElementName>"
			+ "<rasd:HostResource>ovf:/disk/disk1</rasd:HostResource><rasd:InstanceID>2</rasd:InstanceID>"
			+ "<rasd:Parent>1</rasd:Parent><rasd:ResourceType>17</rasd:ResourceType></Item>"
			+ "</VirtualHardwareSection></VirtualSystem></Envelope>";

	/**
	 * Shared by all tests and deleted after the class, so setUp's OVA stays available throughout.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set once in setUp and shared by every test.
	 */
	static String ova;
	static VCenter vc;

	/**
	 * Arguments alternate entry name and text content, so an odd count throws at i + 1.
	 */
	static File tar(String name, String... entryNamesAndContents) throws Exception {
		File file = folder.newFile(name);
		TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entryNamesAndContents.length; i += 2) {
			byte[] content = entryNamesAndContents[i + 1].getBytes("UTF-8");
			TarArchiveEntry entry = new TarArchiveEntry(entryNamesAndContents[i]);
			// The size must be set before putArchiveEntry, since the tar header carries it.
			entry.setSize(content.length);
			out.putArchiveEntry(entry);
			out.write(content);
			out.closeArchiveEntry();
		}
		out.close();
		return file;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// The disk entry holds 4096 'x' characters, matching ovf:size in the descriptor.
		ova = tar("test.ova", "vm.ovf", OVF, "disk1.vmdk", new String(new char[4096]).replace('\0', 'x')).getPath();
		vc = Cli.vCenter();
	}

	/**
	 * nanoTime suffix keeps names unique across tests and runs.
	 */
	static String newName(String prefix) {
		return prefix + "-" + System.nanoTime();
	}

	@Test
	public void deployOvaToHost() throws Exception {
		String withDatastore = newName("host-ds");
		assertEquals(0, Cli.action("deployova", ova, "DC0_H0", withDatastore, "LocalDS_0").exitCode);
		String mostFreeSpace = newName("host");
		assertEquals(0, Cli.action("deployova", ova, "DC0_H0", mostFreeSpace).exitCode);
		assertEquals("LocalDS_0", vc.retrieveVmByName(mostFreeSpace).getDatastores()[0].getName());

		HostSystem host = vc.getVmwareService().retrieveVirtualHostByName("DC0_H0");
		String ip = ((HostVirtualNic[]) host.getPropertyByPath("config.network.vnic"))[0].getSpec().getIp().getIpAddress();
		String byIp = newName("host-ip");
		assertEquals(0, Cli.action("deployova", ova, ip, byIp, "LocalDS_0").exitCode);
		// The IP must resolve to the same host as the name DC0_H0.
		assertEquals(host.getMOR(), vc.retrieveVmByName(byIp).getRuntime().getHost());

		Cli list = Cli.action("listvms");
		assertTrue(list.lists(withDatastore) && list.lists(mostFreeSpace) && list.lists(byIp));
	}

	@Test
	public void deployOvaToCluster() throws Exception {
		String name = newName("cluster");
		assertEquals(0, Cli.action("deployovatocluster", ova, "DC0_C0", name, "LocalDS_0").exitCode);
		assertTrue(Cli.action("listvms").lists(name));
	}

	@Test
	public void deployOvaToPool() throws Exception {
		String name = newName("pool");
		assertEquals(0, Cli.action("deployovatopool", ova, "DC0_C0_RP1", name, "LocalDS_0").exitCode);
		assertTrue(Cli.action("listvms").lists(name));
		// The VM must land in the named pool, not just the cluster.
		assertEquals("DC0_C0_RP1", vc.retrieveVmByName(name).getResourcePool().getName());
	}

	@Test
	public void mountIsoAddsCdrom() throws Exception {
		// The OVF has no CD-ROM, so mountiso must add a drive rather than edit one.
		String name = newName("iso");
		assertEquals(0, Cli.action("deployova", ova, "DC0_H0", name, "LocalDS_0").exitCode);
		VirtualMachine vm = vc.retrieveVmByName(name);
		assertTrue(VirtualMachineUtil.findVirtualCdroms(vm).isEmpty());

		assertEquals(0, Cli.action("mountiso", name, "LocalDS_0", "iso/test.iso").exitCode);
		// The datastore path is stored with a leading slash added to "iso/test.iso".
		assertEquals("[LocalDS_0] /iso/test.iso",
				((VirtualCdromIsoBackingInfo) VirtualMachineUtil.findVirtualCdroms(vm).get(0).getBacking()).getFileName());
	}

	@Test
	public void deployMistakes() throws Exception {
		Cli missingOva = Cli.action("deployova", "/no/such.ova", "DC0_H0", newName("x"), "LocalDS_0");
		assertEquals(1, missingOva.exitCode);
		assertTrue(missingOva.err.contains("OVA not found: /no/such.ova"));

		// Only the message is checked for unknown host and cluster, not the exit code.
		assertTrue(Cli.action("deployova", ova, "NoSuchHost", newName("x")).err.contains("Host not found: NoSuchHost"));
		assertTrue(Cli.action("deployovatocluster", ova, "NoSuchCluster", newName("x"), "LocalDS_0").err
				.contains("Cluster not found: NoSuchCluster"));
		Cli unknownPool = Cli.action("deployovatopool", ova, "NoSuchPool", newName("x"), "LocalDS_0");
		assertEquals(1, unknownPool.exitCode);
		assertTrue(unknownPool.err.contains("Resource Pool not found: NoSuchPool"));

		// A descriptor that is not XML makes createImportSpec report an error.
		String brokenOva = tar("broken.ova", "vm.ovf", "not xml").getPath();
		Cli fault = Cli.action("deployova", brokenOva, "DC0_H0", newName("x"), "LocalDS_0");
		assertEquals(1, fault.exitCode);
		// The fault must be reported as InvalidArgument, not as "Unknown Host".
		assertTrue(fault.err.contains("InvalidArgument") && !fault.err.contains("Unknown Host"));
	}

	/**
	 * Counts this process's open file descriptors through /proc/self/fd, so it works only on
	 * Linux.
	 */
	static long openFiles() throws Exception {
		try (Stream<Path> files = Files.list(Paths.get("/proc/self/fd"))) {
			return files.count();
		}
	}

	@Test
	public void extractOva() throws Exception {
		// A first extraction runs before the count, so anything opened once on first use is
		// already in the baseline.
		ArchiveUtils.extractOva(new File(ova), folder.newFolder("first"));
		long before = openFiles();
		assertTrue(ArchiveUtils.extractOva(new File(ova), folder.newFolder("second")));
		// Equal counts mean the second extraction closed every stream it opened.
		assertEquals(before, openFiles());

		// An entry named "../evil.txt" points outside the target directory.
		File evil = tar("evil.ova", "../evil.txt", "outside");
		File target = folder.newFolder("extracted");
		assertFalse(ArchiveUtils.extractOva(evil, target));
		// The failure must happen before anything is written beside the target.
		assertFalse(new File(target.getParentFile(), "evil.txt").exists());
	}
}
