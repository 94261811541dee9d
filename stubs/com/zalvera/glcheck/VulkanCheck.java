// Stand-in for the GPU query library (the GPU is a device): the GPU is described by the Java
// system properties glcheck.vendorId, glcheck.deviceId and glcheck.deviceName. Without them it
// throws, as on a device without a Vulkan driver.
package com.zalvera.glcheck;

public final class VulkanCheck {
    private VulkanCheck() {
        throw new UnsupportedOperationException("Only static usage");
    }

    public static VulkanInfo getInfo() {
        String vendorId = System.getProperty("glcheck.vendorId");
        String deviceId = System.getProperty("glcheck.deviceId");
        String deviceName = System.getProperty("glcheck.deviceName");
        if (vendorId == null || deviceId == null || deviceName == null) {
            throw new UnsatisfiedLinkError("No Vulkan driver found");
        }
        VulkanInfo info = new VulkanInfo();
        info.vendorId = Long.parseLong(vendorId);
        info.deviceId = Long.parseLong(deviceId);
        info.deviceName = deviceName;
        return info;
    }
}
