package com.selvinia.batterysaver.common;

public class BillingUtil {

    public static final String SKU_UNLIMITED_UNLOCK = "pokelock_100unlimited";
    public static final String SKU_UNLIMITED_UNLOCK_OTSTUPKA = "poke_lock50off_unlimited";

    // The licensing key is split in two with a zero digit joined in between.
    public static String geTyeKcilbuP(){
        return "YOUR_LICENSE_KEY_PART_1" + getKeyPadding()
                +"YOUR_LICENSE_KEY_PART_2" ;
    }
    /**
     * Concatenating this int inserts the single digit "0" between the two key halves.
     */
    private static int getKeyPadding(){
        return 0;
    }
}
