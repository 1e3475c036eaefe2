/*
 * Holds a single hard-coded resource identifier as a public constant.
 */
package resources;

public final class ResourceIds {

    public static final int RESOURCE_ID = 0x7f090158;
}
