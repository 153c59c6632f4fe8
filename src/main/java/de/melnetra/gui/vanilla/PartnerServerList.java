package de.melnetra.gui.vanilla;

/**
 * Implemented by the server selection list that shows the MelneTra partner servers.
 */
public interface PartnerServerList {
    /**
     * Re-loads the partner servers into the list.
     */
    void melnetra$syncPartners();
}
