// Stand-in for the host.
package net.minecraftforge.registries;

/**
 * Empty, unlike Forge's event, which offers register().
 */
public class RegisterEvent {
}
