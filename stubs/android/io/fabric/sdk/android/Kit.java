// Stand-in for Fabric's Kit (the crash-reporting SDK can't be had here).
package io.fabric.sdk.android;

public abstract class Kit {
}
