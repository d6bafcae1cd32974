/*
 * Kinds of postal address, stored in CredHolderStreetAddr by constant name.
 */
package z9.om.credholder;

public enum CredHolderStreetAddrType {
    HOME, WORK, OTHER
}
