package com.soltevo.tools.vmtools;

import com.vmware.vim25.ConfigTarget;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualCdromIsoBackingInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceConnectInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigOption;
import com.vmware.vim25.VirtualMachineNetworkInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.EnvironmentBrowser;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods to help interact with the lower level VMware API.
 *
 */
public class VirtualMachineUtil {

	 /**
     * <p>
     * {@link VirtualDeviceConfigSpec} object is initialized for the NIC on the
     * {@link VirtualMachine} being configured, with its network backing
     * switched to the given network label.
     * </p>
     * 
     * @param vm
     *            Virtual Machine to reconfigure
     * @param nicAdapterName
     *            Network Interface Controller (NIC) adapter label
     * @param networkLabel
     *            The new network label you want the Nic to be re-assigned to
     * 
     * @return {@link VirtualDeviceConfigSpec} associated with configuring the
     *         Virtual Machine NIC
     * @throws EntityNotFoundException
     *             if the NIC or the network label is not found
     */
    public static VirtualDeviceConfigSpec changeNicConfigSpec (VirtualMachine vm, String nicAdapterName, String networkLabel) throws EntityNotFoundException {
        // Create a configuration spec for the new network label
        VirtualDeviceConfigSpec nicSpec = new VirtualDeviceConfigSpec();
        nicSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);

        // Find the correct Network Interface Controller (NIC) adapter to
        // configure
        VirtualDevice nicAdapterVd = findDeviceByName(vm, nicAdapterName);
        if (nicAdapterVd != null && nicAdapterVd instanceof VirtualEthernetCard) {
            VirtualEthernetCard nicAdapter = (VirtualEthernetCard) nicAdapterVd;

            // Set the new backing info, a new one for a NIC on a distributed or opaque network
            VirtualDeviceBackingInfo backingInfo = nicAdapter.getBacking();
            VirtualEthernetCardNetworkBackingInfo nicBackingInfo = backingInfo instanceof VirtualEthernetCardNetworkBackingInfo
                    ? (VirtualEthernetCardNetworkBackingInfo) backingInfo : new VirtualEthernetCardNetworkBackingInfo();

            // Find the new Network Label to switch this vm to
            boolean validNetwork = false;
            String newNetworkLabel = networkLabel;
            VirtualMachineNetworkInfo[] vmNetworks = VirtualMachineUtil.getNetworkInfo(vm);
            for (VirtualMachineNetworkInfo network : vmNetworks == null ? new VirtualMachineNetworkInfo[0] : vmNetworks) {
                String networkName = network.getName();
                if (networkName.equalsIgnoreCase(newNetworkLabel)) {
                    validNetwork = true;
                    newNetworkLabel = networkName;
                }
            }

            if (!validNetwork) {
                throw new EntityNotFoundException("Network label: " + networkLabel + " not found");
            }

            // Change the backing information
            nicBackingInfo.setDeviceName(newNetworkLabel);
            nicAdapter.setBacking(nicBackingInfo);

            // Set the spec
            nicSpec.setDevice(nicAdapter);
            return nicSpec;
        } else {
            throw new EntityNotFoundException("NIC: " + nicAdapterName + " not found");
        }
    }
    
    
    /**
     * Creates a {@link VirtualDeviceConfigSpec} connecting a virtual machine's CD/DVD 
     * drive to an ISO image using the specified {@link Datastore} parameter and the
     * path object of the ISO image.
     * 
     * @param vm
     *            Virtual Machine
     * @param datastore
     *            Datastore where the ISO image is stored
     * @param isoPath
     *            Path to the ISO image
     * 
     * @return {@link VirtualDeviceConfigSpec} associated with mounting the ISO
     *         image, or null if no IDE controller is found
     */
    public static VirtualDeviceConfigSpec createAddCdConfigSpec (VirtualMachine vm, Datastore datastore, String isoPath) {
        // Create a new CD spec
        VirtualDeviceConfigSpec cdSpec = new VirtualDeviceConfigSpec();
        cdSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

        // Create the new device
        VirtualCdrom cdrom = new VirtualCdrom();
        VirtualCdromIsoBackingInfo cdromBackingInfo = new VirtualCdromIsoBackingInfo();
        cdromBackingInfo.setDatastore(datastore.getMOR());
        if (!isoPath.startsWith("/")) {
            isoPath = "/" + isoPath;
        }
                
        String fullIsoPath = "["+datastore.getName()+"]" + " " + isoPath;
        cdromBackingInfo.setFileName(fullIsoPath);

        // Find the virtual IDE controller
        VirtualDevice ideController = getIdeDevice(vm);
        if (ideController == null) {
            return null;
        }

        // Set the backing info, controller info, and add key
        cdrom.setBacking(cdromBackingInfo);
        cdrom.setControllerKey(ideController.getKey());
        cdrom.setUnitNumber(ideController.getUnitNumber());
        cdrom.setKey(-1);

        // Set the spec
        cdSpec.setDevice(cdrom);
        return cdSpec;
    }
    
    /**
     * Edit the config spec for the attachment. 
     * This currently connects to the first CDROM device.
     * 
     * @param vm Virtual Machine
     * @param datastore Datastore where the ISO image is stored
     * @param isoPath Path to the ISO
     * 
     * @return {@link VirtualDeviceConfigSpec} associated with the ISO image,
     *         or null if the VM has no CDROM device
     */
    public static VirtualDeviceConfigSpec modifyCdConfigSpec (VirtualMachine vm, Datastore datastore, String isoPath) {
        // Create a new CD spec
        VirtualDeviceConfigSpec cdSpec = new VirtualDeviceConfigSpec();
        cdSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);

        //Find the configured CD devices
        List<VirtualCdrom> cdromList = VirtualMachineUtil.findVirtualCdroms(vm);
        if (cdromList.size() <= 0) {
            return null;
        }    
        final VirtualCdrom cdrom = cdromList.get(0);

        // Create the new backing info
        VirtualCdromIsoBackingInfo cdromBackingInfo = new VirtualCdromIsoBackingInfo();
        cdromBackingInfo.setDatastore(datastore.getMOR());
        if (!isoPath.startsWith("/")) {
            isoPath = "/" + isoPath;
        }
                
        String fullIsoPath = "["+datastore.getName()+"]" + " " + isoPath;
        cdromBackingInfo.setFileName(fullIsoPath);

        // Set the backing info
        cdrom.setBacking(cdromBackingInfo);
        
        boolean poweredOff = vm.getRuntime().getPowerState().equals(VirtualMachinePowerState.poweredOff);
        
        if (poweredOff) {
             //If the vm is not running, set startConnected to true
            VirtualDeviceConnectInfo connectInfo = new VirtualDeviceConnectInfo();
            connectInfo.setStartConnected(true);
            cdrom.setConnectable(connectInfo);
        } else {
            //The vm is not powered off, so connect the device right away
            VirtualDeviceConnectInfo connectInfo = new VirtualDeviceConnectInfo();
            connectInfo.setConnected(true);
            cdrom.setConnectable(connectInfo);   
        }
        
        // Set the spec
        cdSpec.setDevice(cdrom);
        return cdSpec;
    }
    
    /**
     * Remove all ISOs attached to this {@link VirtualMachine}
     * @param vm Virtual Machine
     * @return An Array containing the list of {@link VirtualDeviceConfigSpec}
     */
    public static VirtualDeviceConfigSpec[] removeAllIsoConfigSpec (VirtualMachine vm) {
        final List<VirtualCdrom> cdroms = findVirtualCdroms(vm);
        final VirtualDeviceConfigSpec[] cdSpecs = new VirtualDeviceConfigSpec[cdroms.size()];
        for (int i = 0; i < cdroms.size(); i++) {
            final VirtualCdrom cd = cdroms.get(i);
            final VirtualDeviceConfigSpec spec = removeIsoConfigSpec(vm, cd);
            if (spec != null) {
                cdSpecs[i] = spec;
            }
        }
        return cdSpecs;        
    }
    
    /**
     * Remove the cdrom iso attached to this {@link VirtualMachine}
     *
     * @param vm Virtual Machine
     * @param cdromName Cdrom device name to disconnect
     * @return A {@link VirtualDeviceConfigSpec} disconnecting this CDROM device
     * @throws EntityNotFoundException if no CDROM device with this name is found
     */
    public static VirtualDeviceConfigSpec removeIsoConfigSpec (VirtualMachine vm, String cdromName) throws EntityNotFoundException {
        final VirtualDevice cdromDev = findDeviceByName(vm, cdromName);
        if (cdromDev != null && cdromDev instanceof VirtualCdrom) {
            return removeIsoConfigSpec(vm, (VirtualCdrom)cdromDev);
        }
        throw new EntityNotFoundException("CDROM: " + cdromName + " not found");
    }
    
    /**
     * Remove the cdrom iso attached to this {@link VirtualMachine}
     * @param vm Virtual Machine
     * @param cdrom {@link VirtualCdrom} CDROM device
     * @return A {@link VirtualDeviceConfigSpec} disconnecting this CDROM device
     */
    private static VirtualDeviceConfigSpec removeIsoConfigSpec (VirtualMachine vm, VirtualCdrom cdrom) {
        // Detach the CD
        VirtualDeviceConfigSpec cdSpec = new VirtualDeviceConfigSpec();
        cdSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);

        // Set the connectible info
        VirtualDeviceConnectInfo connectInfo = new VirtualDeviceConnectInfo();
        connectInfo.setConnected(false);
        connectInfo.setStartConnected(false);
        cdrom.setConnectable(connectInfo);

        // Set the CDROM device spec
        cdSpec.setDevice(cdrom);

        return cdSpec;
    }
    
    /**
     * Find the IDE controller device for a given {@link VirtualMachine}
     * @param vm Virtual Machine
     * @return {@link VirtualDevice} IDE controller
     */
    public static VirtualDevice getIdeDevice(VirtualMachine vm) {
        // Collect the default devices for the given VM
        final VirtualDevice[] defaultDevices = getDevices(vm);

        // Iterate through all the devices looking for an IDE controller
        for (int i = 0; i < defaultDevices.length; i++) {
            if (defaultDevices[i] instanceof VirtualIDEController) {
                return defaultDevices[i];
            }
        }
        return null;
    }
    
    
    /**
     * Get the default devices of the {@link VirtualMachine}
     * @param vm Virtual Machine
     * @return An Array of {@link VirtualDevice}
     */
    public static VirtualDevice[] getDevices(VirtualMachine vm) {
        VirtualDevice[] defaultDevices = new VirtualDevice[0];

        try {
            // Get the environment browser object for the VM
            final EnvironmentBrowser envBrowser = vm.getEnvironmentBrowser();

            // Query the virtual machine's default hardware configuration
            final VirtualMachineConfigOption configOptions = envBrowser.queryConfigOption(null, null);
            if (configOptions != null) {
                defaultDevices = configOptions.getDefaultDevice();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return defaultDevices;
    }

    
    /**
     * Get the networks available to this {@link VirtualMachine}
     * 
     * @param vm
     *            Virtual Machine
     * @return An array of {@link VirtualMachineNetworkInfo} networks, or null
     *         if they could not be queried
     */
    public static VirtualMachineNetworkInfo[] getNetworkInfo(VirtualMachine vm) {
        try {
            // Get the environment browser object for the VM
            final EnvironmentBrowser envBrowser = vm.getEnvironmentBrowser();

            // Query the configuration target for the available networks
            final ConfigTarget configTarget = envBrowser.queryConfigTarget(null);
            if (configTarget == null) {
                return null;
            }
            return configTarget.getNetwork();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Find a {@link VirtualDevice} by device name associated with 
     * the {@link VirtualMachine} configuration
     * 
     * @param vm
     *            Virtual Machine
     * @param deviceName
     *            Device name to search
     * 
     * @return {@link VirtualDevice} associated with the deviceName
     */
    private static VirtualDevice findDeviceByName (VirtualMachine vm, String deviceName) {
        //Collect the hardware configurations for the given VM
        final VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();

        //Iterate through all the configured device looking for devices of interest
        final VirtualDevice[] devices = vmConfigInfo.getHardware().getDevice();
        for (VirtualDevice device : devices) {
            if (device.getDeviceInfo().getLabel().equalsIgnoreCase(deviceName)) {
                return device;
            }
        }
        return null;
    }
    
    /**
     * Get all cdrom actual virtual devices
     * @param vm Virtual Machine
     * @return List of {@link VirtualCdrom}
     */
    public static List<VirtualCdrom> findVirtualCdroms(VirtualMachine vm) {
        final List<VirtualCdrom> cdroms = new ArrayList<VirtualCdrom>(0);
        //Collect the hardware configurations for the given VM
        final VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();

        //Iterate through all the configured device looking for devices of interest
        final VirtualDevice[] devices = vmConfigInfo.getHardware().getDevice();
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualCdrom) {
                cdroms.add((VirtualCdrom) device);
            }
        }
        return cdroms;
    }

}
