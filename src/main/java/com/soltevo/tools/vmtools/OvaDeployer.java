/*
 * Deploys an OVA into vCenter: the archive is unpacked into a temporary directory, its OVF
 * descriptor is turned into an import spec by the OvfManager, and the VM is imported into a
 * resource pool under the datacenter's VM folder. The import returns an HttpNfcLease that is
 * polled until ready; each disk file the spec lists is then streamed through FileUploader.upload
 * to the lease's device URLs, with progress shared across all files. The lease is completed on
 * success or aborted on a failed upload. The temporary directory is removed on every exit path.
 */
package com.soltevo.tools.vmtools;

import com.vmware.vim25.HttpNfcLeaseDeviceUrl;
import com.vmware.vim25.HttpNfcLeaseState;
import com.vmware.vim25.OvfCreateImportSpecParams;
import com.vmware.vim25.OvfCreateImportSpecResult;
import com.vmware.vim25.OvfFileItem;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.HttpNfcLease;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

/**
 * Deploys an OVA through the OvfManager: the VM is imported into a resource pool, then the
 * OVA's files are uploaded to the import lease.
 */
public class OvaDeployer {

	/**
	 * Connection used for the OvfManager, the host name in device URLs and the session cookie of
	 * each upload.
	 */
	VCenter vCenter;

	/**
	 * Instances are made only through createNewDeployer.
	 */
	private OvaDeployer(VCenter vCenter)
	{
		this.vCenter = vCenter;
	}

	public static OvaDeployer createNewDeployer(VCenter vCenter)
	{
		return new OvaDeployer(vCenter);
	}

	/**
	 * The destination is a ClusterComputeResource, a ResourcePool or a HostSystem. Errors of the
	 * import spec or the lease are printed and give false.
	 */
	public boolean deployOvaToManagedObject(String ovaPath, ManagedEntity destination, Datastore destinationDatastore, String newVmName) throws Exception
	{
		// The extracted files live here until the finally block deletes the whole tree.
		Path ovaDir = Files.createTempDirectory("ova");
		try {
			if (!ArchiveUtils.extractOva(new File(ovaPath), ovaDir.toFile()))
				return false;
			// Only the first descriptor listFiles returns is read; listFiles gives no fixed order.
			File[] ovfFiles = ovaDir.toFile().listFiles((dir, name) -> name.endsWith(".ovf"));
			if (ovfFiles.length == 0) {
				System.err.println("No OVF descriptor in: " + ovaPath);
				return false;
			}
			String ovfDescriptor = new String(Files.readAllBytes(ovfFiles[0].toPath()), "UTF-8");

			HostSystem host = null;
			ResourcePool resourcePool;
			// A pool is used as is, a cluster gives its root pool, and anything else is cast to
			// HostSystem, so any other entity type throws ClassCastException.
			if (destination instanceof ResourcePool) {
				resourcePool = (ResourcePool) destination;
			} else if (destination instanceof ClusterComputeResource) {
				resourcePool = ((ClusterComputeResource) destination).getResourcePool();
			} else {
				// Only this branch sets host, which is then passed to both createImportSpec and
				// importVApp; for pools and clusters it stays null.
				host = (HostSystem) destination;
				// A host's parent is taken to be a ComputeResource, whose root pool receives the
				// VM.
				resourcePool = ((ComputeResource) host.getParent()).getResourcePool();
			}
			// Climbs parents until a Datacenter, whose VM folder holds the new VM; the destination
			// must sit under a datacenter.
			ManagedEntity datacenter = destination.getParent();
			while (!(datacenter instanceof Datacenter))
				datacenter = datacenter.getParent();

			OvfCreateImportSpecParams importSpecParams = new OvfCreateImportSpecParams();
			importSpecParams.setEntityName(newVmName);
			importSpecParams.setLocale("");
			importSpecParams.setDeploymentOption("");
			if (host != null)
				importSpecParams.setHostSystem(host.getMOR());
			OvfCreateImportSpecResult importSpecResult = vCenter.getServiceInstance().getOvfManager()
					.createImportSpec(ovfDescriptor, resourcePool, destinationDatastore, importSpecParams);
			// Only the first error of the spec result is printed.
			if (importSpecResult.getError() != null && importSpecResult.getError().length > 0) {
				System.err.println(importSpecResult.getError()[0].getLocalizedMessage());
				return false;
			}

			HttpNfcLease lease = resourcePool.importVApp(importSpecResult.getImportSpec(), ((Datacenter) datacenter).getVmFolder(), host);
			HttpNfcLeaseState state = lease.getState();
			// Polled once a second; any state but initializing ends the wait, and only error is
			// treated as failure.
			while (state == HttpNfcLeaseState.initializing) {
				Thread.sleep(1000);
				state = lease.getState();
			}
			if (state == HttpNfcLeaseState.error) {
				System.err.println(lease.getError().getLocalizedMessage());
				return false;
			}

			// A spec without file items uploads nothing and completes the lease at once.
			OvfFileItem[] fileItems = importSpecResult.getFileItem() == null ? new OvfFileItem[0] : importSpecResult.getFileItem();
			// Sizes of all files are summed first so progress runs across files: with 300 and 100
			// bytes, total is 400 and the second file starts at offset 300, i.e. 75%.
			long total = 0;
			for (OvfFileItem fileItem : fileItems)
				total += new File(ovaDir.toFile(), fileItem.getPath()).length();
			long uploaded = 0;
			for (OvfFileItem fileItem : fileItems) {
				File file = new File(ovaDir.toFile(), fileItem.getPath());
				// A file is sent only to the device URL whose import key equals its device id; a
				// file with no match is skipped but still counted in uploaded.
				for (HttpNfcLeaseDeviceUrl deviceUrl : lease.getInfo().getDeviceUrl()) {
					if (!deviceUrl.getImportKey().equals(fileItem.getDeviceId()))
						continue;
					// Replaces the "*" in a device URL with the vCenter host name.
					String url = deviceUrl.getUrl().replace("*", vCenter.getHostname());
					// Items flagged create are sent with PUT, others with POST.
					if (!FileUploader.upload(file, url, fileItem.isCreate() ? "PUT" : "POST", vCenter, lease, uploaded, total)) {
						System.err.println("Upload failed: " + fileItem.getPath());
						lease.httpNfcLeaseAbort(null);
						return false;
					}
				}
				// Advances the progress offset by the whole file after its upload.
				uploaded += file.length();
			}
			lease.httpNfcLeaseComplete();
			return true;
		} finally {
			// Reverse order deletes children before their directories, so every directory is empty
			// when its turn comes.
			Files.walk(ovaDir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
