package com.melretia.config;

/**
 * The points at which each badge level is reached, for retailers or employees. The levels fill a
 * circle of TOTAL_POINT (360 degrees): Diamond is reached at 315 degrees.
 */
public class PointSystem {

    private final int TOTAL_POINT;
    private final int BRONZE_POINT;
    private final int SILVER_POINT;
    private final int GOLD_POINT;
    private final int PLATINUM_POINT;
    private final int DIAMOND_POINT;

    public PointSystem(boolean isRetailer) {
        if (isRetailer) {
            TOTAL_POINT = 3600;
            BRONZE_POINT = 500;
            SILVER_POINT = 1500;
            GOLD_POINT = 2000;
            PLATINUM_POINT = 2500;
            DIAMOND_POINT = 3150;
        } else {
            TOTAL_POINT = 1600;
            BRONZE_POINT = 200;
            SILVER_POINT = 600;
            GOLD_POINT = 900;
            PLATINUM_POINT = 1100;
            DIAMOND_POINT = 1400;
        }
    }

    public int getTOTAL_POINT() { return TOTAL_POINT; }
    public int getBRONZE_POINT() { return BRONZE_POINT; }
    public int getSILVER_POINT() { return SILVER_POINT; }
    public int getGOLD_POINT() { return GOLD_POINT; }
    public int getPLATINUM_POINT() { return PLATINUM_POINT; }
    public int getDIAMOND_POINT() { return DIAMOND_POINT; }
}
