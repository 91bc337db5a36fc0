/*
 * Wraps one vCenter connection to look up inventory objects and run VM operations on them. Every
 * typed lookup goes through retrieveManagedEntity and casts its result, and the VM operations
 * start a vSphere task and block on waitForTask. Device changes (CD-ROM, NIC) take a device config
 * spec from VirtualMachineUtil and send it through performVmReconfigSpec. OVA deployment uses a
 * new OvaDeployer for each call, and uploads go through FileUploader. All methods read the shared
 * vCenter field when they are called, so a connection swapped in with setVcenter applies to every
 * later call.
 */
package com.soltevo.tools.vmtools;

import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineGuestState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class VmwareService {
	public static final int CHUNCK_LEN = 64 * 1024;

	/**
	 * Shared by every lookup and operation and read at call time; replaceable through setVcenter.
	 */
	VCenter vCenter;
	
	public VmwareService(VCenter vCenter)
	{
		this.vCenter = vCenter;
	}
	
	public void setVcenter(VCenter vCenter)
	{
		this.vCenter = vCenter;
	}
		
	/**
	 * Searches the whole inventory from the root folder for an entity of the given type and name;
	 * a miss, InvalidProperty or RemoteException all yield null.
	 */
	public ManagedEntity retrieveManagedEntityByName(String entityName, String type)
	{
		ManagedEntity managedEntity = null;
		try {
			Folder rootFolder = vCenter.getRootFolder();
			managedEntity = new InventoryNavigator(rootFolder).searchManagedEntity(type, entityName);
		} catch (InvalidProperty e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return managedEntity;
	}
	
	public ManagedEntity retrieveManagedEntityByDnsName(String entityName)
	{
		ManagedEntity managedEntity = null;
		try {
			// A null datacenter searches all datacenters, and false restricts the search to hosts
			// rather than virtual machines; errors are printed and give null.
			managedEntity = vCenter.getServiceInstance().getSearchIndex().findByDnsName(null, entityName, false);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return managedEntity;
	}

	public ManagedEntity retrieveManagedEntityByIp(String entityIp)
	{
		ManagedEntity managedEntity = null;
		try {
			// Same host-only, all-datacenter search as the DNS lookup, but keyed by IP address.
			managedEntity = vCenter.getServiceInstance().getSearchIndex().findByIp(null, entityIp, false);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return managedEntity;
	}
	
	/**
	 * Lookup tries three ways in order: inventory name (only when a type is given), then IP
	 * address, then DNS name (these two find hosts, so only when no type or "HostSystem" is
	 * given). The first non-null hit wins, and null comes back when all three miss. Search
	 * errors are printed and count as a miss.
	 */
	public ManagedEntity retrieveManagedEntity(String entityName, String type)
	{
		ManagedEntity managedEntity = null;
		if (type != null)
			managedEntity = retrieveManagedEntityByName(entityName, type);
		if (type != null && !type.equals("HostSystem"))
			return managedEntity;
		if (managedEntity == null)
			managedEntity = retrieveManagedEntityByIp(entityName);
		if (managedEntity == null)
			managedEntity = retrieveManagedEntityByDnsName(entityName);
		return managedEntity;
		
	}
	
	public HostSystem retrieveVirtualHostByName(String virtualHostName)
	{
				
		return (HostSystem)retrieveManagedEntity(virtualHostName, "HostSystem");		
	}
	
	public VirtualMachine retrieveVmByName(String vmName)
	{		
		return (VirtualMachine)retrieveManagedEntity(vmName, "VirtualMachine");
	}
	
	public Datastore retrieveDatastoreByName(String datastoreName)
	{	
		return (Datastore)retrieveManagedEntity(datastoreName, "Datastore");
	}
	
	public ClusterComputeResource retrieveClusterByName(String clusterName)
	{
		return (ClusterComputeResource)retrieveManagedEntity(clusterName, "ClusterComputeResource");
	}
	
	public ResourcePool retrieveResourcePoolByName(String resourcePoolName)
	{
		return (ResourcePool)retrieveManagedEntity(resourcePoolName, "ResourcePool");
	}
	
	public boolean cloneVirtualMachine(VirtualMachine originalVm, String newCloneName)
	{	
		VirtualMachineCloneSpec cloneSpec = new VirtualMachineCloneSpec();
		// The relocate spec is empty, so no target host, datastore or pool is set for the clone.
		cloneSpec.setLocation(new VirtualMachineRelocateSpec());		
		cloneSpec.setPowerOn(false);
		cloneSpec.setTemplate(false);
		// The clone goes into the source VM's parent folder; this cast runs outside the try, so a
		// ClassCastException escapes instead of producing false.
		Folder vmFolder = (Folder)originalVm.getParent();
		try{
			Task cloneTask = originalVm.cloneVM_Task(vmFolder, newCloneName, cloneSpec);
			// Blocks until vCenter finishes the clone task.
			String cloneStatus = cloneTask.waitForTask(); 
			if (cloneStatus != Task.SUCCESS)
				return false;
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	public boolean deleteVirtualMachine(VirtualMachine vm)
	{
		try {
			// Blocks until the destroy task completes; any exception is printed and reported as
			// false.
			Task destroyTask = vm.destroy_Task();
			String destroyStatus = destroyTask.waitForTask();
			if (destroyStatus != Task.SUCCESS)
				return false;
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
		
	}
	
	public boolean deployOva(String ovaUrl, ClusterComputeResource destinationCluster, Datastore destinationDatastore, String newVmName) throws Exception
	{
		// A fresh deployer bound to the current vCenter is built for each deployment.
		OvaDeployer ovaDeployer = OvaDeployer.createNewDeployer(vCenter);
		return ovaDeployer.deployOvaToManagedObject(ovaUrl, destinationCluster, destinationDatastore, newVmName);
	}
	
	public boolean deployOva(String ovaUrl, ResourcePool destinationResourcePool, Datastore destinationDatastore, String newVmName) throws Exception
	{
		OvaDeployer ovaDeployer = OvaDeployer.createNewDeployer(vCenter);
		return ovaDeployer.deployOvaToManagedObject(ovaUrl, destinationResourcePool, destinationDatastore, newVmName);
	}
	
	public boolean deployOva(String ovaUrl, HostSystem destinationHost, String newVmName) throws Exception	{
		
		
		// May be null when the host has no datastores or none reports more than zero free bytes;
		// that null is passed on to the deployer unchanged.
		Datastore destinationDatastore = retrieveDatastoreWithMostFreeSpace(destinationHost);
		
		return deployOva(ovaUrl, destinationHost, destinationDatastore, newVmName);
		
	}
	
	public boolean deployOva(String ovaUrl, HostSystem destinationHost, Datastore destinationDatastore, String newVmName) throws Exception
	{
		OvaDeployer ovaDeployer = OvaDeployer.createNewDeployer(vCenter);
		return ovaDeployer.deployOvaToManagedObject(ovaUrl, destinationHost, destinationDatastore, newVmName);
	}
	
	/**
	 * Unlike the VirtualMachine overload, a name that resolves to nothing throws
	 * EntityNotFoundException instead of returning false.
	 */
	public boolean powerOnVm(String vmName) throws EntityNotFoundException
	{
		VirtualMachine vm = retrieveVmByName(vmName);
		if (vm == null)
			throw new EntityNotFoundException("VM: " + vmName + " not found");
		
		return powerOnVm(vm);
	}
	
	public boolean powerOnVm(VirtualMachine vm)
	{
		boolean retVal = false;
		try {
			// Null passes no host for the power-on; RemoteException or InterruptedException leave
			// the result false.
			Task task = vm.powerOnVM_Task(null);
			retVal = task.waitForTask()==Task.SUCCESS ? true:false;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return retVal;
	}
	
	public boolean powerOffVm(String vmName) throws EntityNotFoundException
	{
		VirtualMachine vm = retrieveVmByName(vmName);
		
		if (vm == null)
			throw new EntityNotFoundException("VM: " + vmName + " not found");
				
		return powerOffVm(vm);
	}
	
	public boolean powerOffVm(VirtualMachine vm)
	{
		boolean retVal = false;
		
		try {
			// Hard power-off through a task; the result is true only when the task reports
			// success.
			Task task = vm.powerOffVM_Task();
			retVal = task.waitForTask()==Task.SUCCESS ? true:false;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return retVal;
	}
	
	/**
	 * Unlike the power methods, an unknown name returns false instead of throwing.
	 */
	public boolean shutdownVm(String vmName) {
		VirtualMachine vm = retrieveVmByName(vmName);
		
		if (vm != null)
			return shutdownVm(vm);
		
		return false;
	}
	
	/**
     *  This method asks the guest operating system to shut down.
     *  It then polls the guest state for a limited number of iterations and finally
     *  reports whether the virtual machine is powered off.
     *  
     */
    public boolean shutdownVm(VirtualMachine vm)
    {
    	// Bounds the polling loop below.
    	int count = 0;
    	
    	try {
    		vm.shutdownGuest();
    		
    		// ensure that the guest is in the right state
			Thread.sleep(5000);
			
			String guestState = vm.getGuest().getGuestState();
			// Polls once a second while the state string differs from both shuttingDown and
			// running, breaking once count exceeds 20: counts 0 through 20 each increment, and the
			// 22nd read breaks, so the loop waits at most about 22 seconds after the initial 5.
			while (guestState != VirtualMachineGuestState.shuttingDown.toString() && guestState != VirtualMachineGuestState.running.toString())
			{
				Thread.sleep(1000);
				guestState = vm.getGuest().getGuestState();
				if (count > 20)
					break;
				++count;
			}
			// give the power state time to change
			Thread.sleep(1000);
    	}catch (RemoteException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
    	// The answer comes only from the runtime power state read after the waits, so a shutdown
    	// still in progress, or an exception above, gives false.
    	return vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOff;
    }
    
    public List<VirtualMachine> retrieveAllVms()
    {
    	// An empty list comes back when the search throws.
    	List<VirtualMachine> vmList = new ArrayList<VirtualMachine>(0);
    	
        try {
			ManagedEntity[] vms = new InventoryNavigator(vCenter.getRootFolder()).searchManagedEntities("VirtualMachine");
			for (ManagedEntity entity : vms)
			{
				vmList.add((VirtualMachine)entity);				
			}			
		} catch (InvalidProperty e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}        
        return vmList;
    }
	
	/**
	 * A missing local file throws FileNotFoundException before any transfer; later IO and other
	 * failures are printed and give false.
	 */
	public boolean uploadFile(String localPathName, Datastore destinationDatastore, String destinationFolderPath) throws FileNotFoundException, EntityNotFoundException
	{	
        File localFile = new File(localPathName);
        if(!localFile.exists()) {
           throw new FileNotFoundException("File not found: " + localPathName);
        }
        
		try {
			// Normalises the folder to start and end with a slash: "isos" becomes "/isos/", and
			// with local file "/tmp/a.iso" the target is "/isos/a.iso". An empty folder has
			// lastIndexOf -1 equal to length-1, so no slash is appended and the path becomes
			// "/a.iso".
			if (destinationFolderPath.lastIndexOf("/") != (destinationFolderPath.length()-1))
				destinationFolderPath = destinationFolderPath + "/";
			if (!destinationFolderPath.startsWith("/"))
				destinationFolderPath = "/" + destinationFolderPath;
				
			String destinationPathName = destinationFolderPath + localFile.getName();
			
			// Returns the uploader's own success flag.
			return FileUploader.uploadFile(localPathName, vCenter, destinationDatastore, destinationPathName);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
     * This method is used to mount the iso in CDROM.
     * First it checks for existing cdrom if a cdrom found then it modifies the backing of the cdrom 
     * to attach an iso image else it creates a new cdrom with the given iso.
     * 
     */
    public boolean mountIso(VirtualMachine vm, Datastore datastore, String isoPath)
    {
    	final VirtualDeviceConfigSpec cdSpec;
    	
        if(VirtualMachineUtil.findVirtualCdroms(vm).size() > 0) {
           // cdrom already exists. Modify config spec to change the backing file.
           cdSpec = VirtualMachineUtil.modifyCdConfigSpec(vm, datastore, isoPath);
           
        } else {
           // cdrom doesn't exist. Create config spec to add new cdrom
           cdSpec = VirtualMachineUtil.createAddCdConfigSpec(vm, datastore, isoPath);           
        }
        
        // A null spec skips the reconfigure and reports false.
        if (cdSpec != null) 
        	return performVmReconfigSpec(vm, new VirtualDeviceConfigSpec[] {cdSpec});
        
        return false;
    }
    
    /**
	 * Removes the backing of the named CDROM.
	 * In short removes iso from cdrom (if cdrom present or iso present).
	 */
    public boolean disconnectCdrom(final VirtualMachine vm, String cdromName) throws EntityNotFoundException
    {   	
    	VirtualDeviceConfigSpec cdSpec = VirtualMachineUtil.removeIsoConfigSpec(vm, cdromName);
        
        // No reconfigure is attempted when no spec comes back for the named CD-ROM, and false is
        // returned.
        if (cdSpec != null) 
        	return performVmReconfigSpec(vm, new VirtualDeviceConfigSpec[] {cdSpec});
        
        return false;
    }
    
    /**
	 * Removes the CDROM backing if the vm contains one or more CDROM with ISO mounted
	 */
    public boolean disconnectAllCdrom(final VirtualMachine vm)
    {   	
    	VirtualDeviceConfigSpec[] cdSpecArray = VirtualMachineUtil.removeAllIsoConfigSpec(vm);
        
        // A null or empty array means nothing to detach and returns false without a reconfigure,
        // so false here does not always mean an error.
        if (cdSpecArray != null && cdSpecArray.length > 0) 
        	return performVmReconfigSpec(vm, cdSpecArray);
        
        return false;
    }
    
    public boolean changeNetworkLabel(VirtualMachine vm,  String nicAdapterName, String networkLabel) throws EntityNotFoundException
    {
    	// The NIC spec comes from VirtualMachineUtil; a null result returns false without touching
    	// the VM.
    	VirtualDeviceConfigSpec nicSpec = VirtualMachineUtil.changeNicConfigSpec(vm, nicAdapterName, networkLabel);
    	if (nicSpec != null) 
        	return performVmReconfigSpec(vm, new VirtualDeviceConfigSpec[] {nicSpec});
    	return false;
    }
	
	/**
	 * Applies all given device specs together in one reconfigure task and waits for it; the result
	 * is true only on task success, and any exception is printed and gives false.
	 */
	public boolean performVmReconfigSpec(VirtualMachine vm, VirtualDeviceConfigSpec[] specs)
	{
		try  {
            // create vm config spec
            VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
            vmConfigSpec.setDeviceChange(specs);
            
            Task reconfigTask = vm.reconfigVM_Task(vmConfigSpec);
            String status = reconfigTask.waitForTask();
            if(status == Task.SUCCESS) {
            	return true;
            } else {
            	return false;
            }
		} catch (Exception e) {
            e.printStackTrace();
        }	  
		return false;
	}
	
	/**
	 * Picks the host datastore whose free space is strictly greater than the best so far, starting
	 * from zero; free spaces of 10, 30 and 30 bytes choose the second, since ties keep the earlier
	 * one. Each datastore's info is fetched in turn, and a RemoteException stops the scan and
	 * returns the best found so far.
	 */
	private Datastore retrieveDatastoreWithMostFreeSpace(HostSystem hostSystem)
	{
		
		Datastore returnDatastore = null;
		try {
			Datastore[] datastores = hostSystem.getDatastores();
			long maxSpace = 0;
			for (Datastore ds : datastores)
			{
				long space =  ds.getInfo().getFreeSpace();
				if (space > maxSpace)
				{
					maxSpace = space;
					returnDatastore = ds;
				}
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return returnDatastore;
	}
}
