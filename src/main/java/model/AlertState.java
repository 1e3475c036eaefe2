/*
 * Parsed from the stored JSON; a missing state reads false and a missing blockTime reads null.
 */
package model;

/**
 * The per-asset alert state kept as JSON: {"state": true|false, "blockTime": "<epoch ms>"|null}.
 */
public class AlertState {
    private boolean state;
    private String blockTime;

    public boolean isEnabled() {
        return state;
    }

    public String getBlockTime() {
        return blockTime;
    }
}
