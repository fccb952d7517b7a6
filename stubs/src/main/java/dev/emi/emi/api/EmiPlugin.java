// Stand-in of EMI's EmiPlugin for the stand-in game: the registration step EMI calls on each plugin.
package dev.emi.emi.api;

public interface EmiPlugin {
    void register(EmiRegistry registry);
}
