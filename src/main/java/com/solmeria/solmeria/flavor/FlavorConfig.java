/*
 * Tells which build flavor the app runs as and lets callers test it against a set of flavors.
 */
package com.solmeria.solmeria.flavor;

public class FlavorConfig {

    /**
     * The code is fixed, so this always resolves to SOLMERIA.
     */
    public static Name current() {
        return Name.fromCode("solmeria");
    }

    /**
     * True when the current flavor is among the arguments; an empty argument list gives false.
     */
    public static boolean currentIsInList(Name... values) {
        for(Name n : values) {
            if (current() == n) {
                return true;
            }
        }
        return false;
    }

    public enum Name {
        SOLMERIA("solmeria"),
        GIVIK("givik");

        private String code;

        Name(String code) {
            this.code = code;
        }

        static Name fromCode(String code) {
            for (Name flavorName : Name.values()) {
                if (flavorName.code.equals(code))
                    return flavorName;
            }
            // An unknown code throws instead of returning null.
            throw new IllegalArgumentException("No flavor with name: " + code);
        }
    }
}
