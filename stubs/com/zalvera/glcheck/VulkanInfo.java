// Stand-in for the GPU query library's result (the GPU is a device): see VulkanCheck.
package com.zalvera.glcheck;

public class VulkanInfo {
    public long vendorId;
    public long deviceId;
    public String deviceName;
}
