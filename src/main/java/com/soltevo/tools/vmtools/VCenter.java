/*
 * Wraps a single connection to a vSphere SDK endpoint and exposes name-based VM, datastore, host,
 * cluster and resource-pool operations. The constructor stores the credentials, derives the SDK
 * URL and connects before it creates the VmwareService, so that service is handed a VCenter whose
 * service instance and root folder are already set. Most public methods resolve names through
 * VmwareService and throw EntityNotFoundException when a lookup returns null, then delegate the
 * real work to VmwareService. The boolean results come straight from VmwareService.
 */
package com.soltevo.tools.vmtools;

import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.List;

public class VCenter {
    VmwareService vmwareService;
    private String username;
    private String password;
    private String hostname;
    private String url;
    /**
     * Set to true only after both the service instance and the root folder have been stored, and
     * cleared by disconnect. isConnected needs it because disconnect leaves si in place.
     */
    private boolean connected = false;
    /**
     * Stays null until connect succeeds. After disconnect it still points at the logged-out
     * instance.
     */
    ServiceInstance si;
    Folder rootFolder;

    public VCenter(String hostname, String username, String password) throws RemoteException {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
        this.url = "https://" + hostname + "/sdk";
        // If connect throws a RemoteException, the constructor fails and no VmwareService is
        // created.
        this.connect();
        vmwareService = new VmwareService(this);
    }

    public VmwareService getVmwareService() {
        return vmwareService;
    }

    public String getUrl() {
        return url;
    }

    public String getHostname() {
        return hostname;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public ServiceInstance getServiceInstance() {
        return si;
    }

    private void setServiceInstance(ServiceInstance si) {
        this.si = si;
    }

    public Folder getRootFolder() {
        return rootFolder;
    }

    private void setRootFolder(Folder rootFolder) {
        this.rootFolder = rootFolder;
    }

    public boolean isConnected() {
        // All three conditions must hold. Once disconnect has run, si and its server connection
        // are still non-null, so the connected flag is what makes this return false.
        return this.getServiceInstance() != null && this.getServiceInstance().getServerConnection() != null && connected;
    }

    public void connect() throws RemoteException {
        // When already connected this call does nothing. After a disconnect it builds a fresh
        // ServiceInstance and replaces both si and rootFolder.
        if (!this.isConnected()) {
            try {
                ServiceInstance si = new ServiceInstance(new URL(this.getUrl()), this.getUsername(), this.getPassword(),
                        true);
                setServiceInstance(si);
                setRootFolder(si.getRootFolder());
                connected = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // The URL error is wrapped so that callers only ever see RemoteException from
                // connect.
                throw new RemoteException("Malformed URL: " + this.getUrl(), e);
            }
        }
    }

    public void disconnect() {
        if (isConnected()) {
            // Only the flag is reset after logout; si and rootFolder keep their old values.
            getServiceInstance().getServerConnection().logout();
            connected = false;
        }
    }
    
    /*
     * Virtual Machine operations
     */

    public VirtualMachine retrieveVmByName(String name) {
        // The lookup result is returned unchanged, without the EntityNotFoundException check that
        // the other VM methods apply.
        return getVmwareService().retrieveVmByName(name);
    }

    public boolean cloneVirtualMachine(String vmName, String newCloneName) throws EntityNotFoundException {
        VirtualMachine originalVm = getVmwareService().retrieveVmByName(vmName);
        if (originalVm == null) {
            throw new EntityNotFoundException("Virtual Machine: " + vmName + " not found");
        }
        return getVmwareService().cloneVirtualMachine(originalVm, newCloneName);
    }

    public boolean deleteVirtualMachine(String vmName) throws EntityNotFoundException {
        VirtualMachine vm = getVmwareService().retrieveVmByName(vmName);
        if (vm == null) {
            throw new EntityNotFoundException("Virtual Machine: " + vmName + " not found");
        }
        return getVmwareService().deleteVirtualMachine(vm);
    }

    /**
     * The checks run in a fixed order: resource pool, then the local OVA file, then the datastore.
     * If several are missing, only the first failure is reported.
     */
    public boolean deployOvaToResourcePool(String ovaPath, String resourcePoolName, String destinationDatastoreName, String newVmName) throws EntityNotFoundException, FileNotFoundException, Exception {
        ResourcePool destinationResPool = getVmwareService().retrieveResourcePoolByName(resourcePoolName);
        if (destinationResPool == null) {
            throw new EntityNotFoundException("Resource Pool not found: " + resourcePoolName);
        }
        if (!new File(ovaPath).exists()) {
            throw new FileNotFoundException("OVA not found: " + ovaPath);
        }

        Datastore destinationDatastore = getVmwareService().retrieveDatastoreByName(destinationDatastoreName);
        if (destinationDatastore == null) {
            throw new EntityNotFoundException("Datastore not found: " + destinationDatastoreName);
        }

        // This is reached only when all three checks pass.
        return getVmwareService().deployOva(ovaPath, destinationResPool, destinationDatastore, newVmName);
    }

    /**
     * Same order of checks as the resource-pool variant, but the target is resolved as a cluster.
     */
    public boolean deployOvaToCluster(String ovaPath, String clusterName, String destinationDatastoreName, String newVmName) throws EntityNotFoundException, FileNotFoundException, Exception {
        ClusterComputeResource destinationCluster = getVmwareService().retrieveClusterByName(clusterName);
        if (destinationCluster == null) {
            throw new EntityNotFoundException("Cluster not found: " + clusterName);
        }
        if (!new File(ovaPath).exists()) {
            throw new FileNotFoundException("OVA not found: " + ovaPath);
        }

        Datastore destinationDatastore = getVmwareService().retrieveDatastoreByName(destinationDatastoreName);
        if (destinationDatastore == null) {
            throw new EntityNotFoundException("Datastore not found: " + destinationDatastoreName);
        }

        return getVmwareService().deployOva(ovaPath, destinationCluster, destinationDatastore, newVmName);
    }

    public boolean deployOvaToHost(String ovaPath, String destinationHost, String newVmName) throws EntityNotFoundException, FileNotFoundException, Exception {
        // Passing a null datastore name selects the branch that deploys without an explicit
        // datastore.
        return this.deployOvaToHost(ovaPath, destinationHost, null, newVmName);
    }

    /**
     * The host and the OVA file are always validated. The datastore is looked up only when a name
     * is given.
     */
    public boolean deployOvaToHost(String ovaPath, String destinationHostName, String destinationDatastoreName, String newVmName) throws EntityNotFoundException, FileNotFoundException, Exception {
        HostSystem destinationHost = getVmwareService().retrieveVirtualHostByName(destinationHostName);
        if (destinationHost == null) {
            throw new EntityNotFoundException("Host not found: " + destinationHostName);
        }
        if (!new File(ovaPath).exists()) {
            throw new FileNotFoundException("OVA not found: " + ovaPath);
        }

        Datastore destinationDatastore = null;
        // A null name never reaches retrieveDatastoreByName. Instead the host-only deployOva
        // overload is used.
        if (destinationDatastoreName == null) {
            return getVmwareService().deployOva(ovaPath, destinationHost, newVmName);
        } else {
            destinationDatastore = getVmwareService().retrieveDatastoreByName(destinationDatastoreName);
            if (destinationDatastore == null) {
                throw new EntityNotFoundException("Datastore not found: " + destinationDatastoreName);
            }
            return getVmwareService().deployOva(ovaPath, destinationHost, destinationDatastore, newVmName);
        }
    }
    
    public boolean powerOnVm(String vmName) throws EntityNotFoundException {
        // No lookup is done here. Any EntityNotFoundException can only come from
        // VmwareService.powerOnVm.
        return getVmwareService().powerOnVm(vmName);
    }
    
    public boolean powerOffVm(String vmName) throws EntityNotFoundException {
        // As with power-on, VM resolution is left entirely to VmwareService.
        return getVmwareService().powerOffVm(vmName);
    }

    public boolean shutdownVm(String vmName) {
        // This declares no checked exception, so how a missing VM is reported depends wholly on
        // VmwareService.shutdownVm.
        return getVmwareService().shutdownVm(vmName);
    }
    
    public List<VirtualMachine> retrieveAllVms() {
        return getVmwareService().retrieveAllVms();
    }
    
    /**
     * Only the datastore is checked here. The FileNotFoundException for the local file can only
     * come from VmwareService.uploadFile.
     */
    public boolean uploadFile(String localFilePath, String destinationDatastoreName, String destinationFolderPath) throws FileNotFoundException, EntityNotFoundException {
        Datastore destinationDatastore = getVmwareService().retrieveDatastoreByName(destinationDatastoreName);
        if (destinationDatastore == null) {
            throw new EntityNotFoundException("Datastore not found: " + destinationDatastoreName);
        }
        
        return getVmwareService().uploadFile(localFilePath, destinationDatastore, destinationFolderPath);
    }

    public boolean mountIso(String vmName, String datastoreName, String isoPath) throws EntityNotFoundException {
        VirtualMachine vm = getVmwareService().retrieveVmByName(vmName);
        // Both lookups run before either is checked, so when both names are missing the VM error
        // is the one thrown.
        Datastore ds = getVmwareService().retrieveDatastoreByName(datastoreName);
        if (vm == null) {
            throw new EntityNotFoundException("Virtual Machine: " + vmName + " not found");
        }
        if (ds == null) {
            throw new EntityNotFoundException("Datastore: " + datastoreName + " not found");
        }
        return getVmwareService().mountIso(vm, ds, isoPath);
    }

    public boolean disconnectCdromByName(String vmName, String cdromDeviceName) throws EntityNotFoundException {
        VirtualMachine vm = getVmwareService().retrieveVmByName(vmName);
        if (vm == null) {
            throw new EntityNotFoundException("Virtual Machine: " + vmName + " not found");
        }
        // The CD-ROM label is passed on unchecked. Its resolution happens in VmwareService.
        return getVmwareService().disconnectCdrom(vm, cdromDeviceName);
    }

    public boolean disconnectAllCdrom(String vmName) throws EntityNotFoundException {
        VirtualMachine vm = getVmwareService().retrieveVmByName(vmName);
        if (vm == null) {
            throw new EntityNotFoundException("Virtual Machine: " + vmName + " not found");
        }
        // Only the VM is resolved here. Every CD-ROM device on it is handled by VmwareService.
        return getVmwareService().disconnectAllCdrom(vm);
    }
    
    public boolean changeNetworkLabel(String vmName, String networkLabel) throws EntityNotFoundException {
        //Check vm
        VirtualMachine vm = checkForVm(vmName);

        // The single-argument form always targets the adapter labelled "Network adapter 1"; the
        // overload below lets the caller choose the adapter.
        return getVmwareService().changeNetworkLabel(vm, "Network adapter 1", networkLabel);
    }
    
    public boolean changeNetworkLabel(String vmName, String nicAdapter, String networkLabel) throws EntityNotFoundException {
        //Check vm
        VirtualMachine vm = checkForVm(vmName);
        
        return getVmwareService().changeNetworkLabel(vm, nicAdapter, networkLabel);
    }
    
    /**
     * This gives the same lookup and message as the inline checks in the other VM methods. It
     * never returns null.
     */
    private VirtualMachine checkForVm(String vmName) throws EntityNotFoundException {
        VirtualMachine vm = getVmwareService().retrieveVmByName(vmName);
        if (vm == null) {
            throw new EntityNotFoundException("Virtual Machine: " + vmName + " not found");
        } else {
            return vm;
        }
    }
    
}
