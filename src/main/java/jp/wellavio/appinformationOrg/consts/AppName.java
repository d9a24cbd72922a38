/*
 * Enum pairing each constant with the lowercase name string that getName returns.
 */
package jp.wellavio.appinformationOrg.consts;

public enum AppName {
    NASCAMERA("nascamera"),
    TEST("test");

    private final String name;

    AppName( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
