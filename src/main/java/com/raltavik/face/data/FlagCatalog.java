/*
 * Builds the flag choices offered in the us flavor and a mask alpha that depends on the flavor.
 * getFlagGroups creates each FlagGroup with its preview drawable and label, adds FlagPart items to
 * it in order, and returns the groups as one list. Any other flavor gets null from getFlagGroups,
 * so callers must handle that. getMaskAlpha picks its value by comparing BuildConfig.FLAVOR with
 * ==.
 */
package com.raltavik.face.data;

import com.raltavik.face.us.BuildConfig;
import com.raltavik.face.us.R;

import java.util.Arrays;
import java.util.List;

public class FlagCatalog {

    public static int getMaskAlpha() {
        // The dz and us branches both yield 60, and every other flavor yields 78.
        if (BuildConfig.FLAVOR == "dz") {
            return 60;
        } else if (BuildConfig.FLAVOR == "us") {
            return 60;
        } else {
            return 78;
        }
    }

    public static List<FlagGroup> getFlagGroups() {

        if (BuildConfig.FLAVOR == "us"){


            // Each group's first argument is the drawable shown for the whole group, and its parts
            // are kept in the order they are added.
            FlagGroup usFlag = new FlagGroup(R.drawable.us_flag1,"US");


            usFlag.addItem(new FlagPart(R.drawable.us1,80, 6));
            usFlag.addItem(new FlagPart(R.drawable.us3,100, 9));
            usFlag.addItem(new FlagPart(R.drawable.us2,60, 6));

            FlagGroup usFlag2 = new FlagGroup(R.drawable.us_flag2,"Blood");

            usFlag2.addItem(new FlagPart(R.drawable.us_flag2_bleu,100, 7));
            usFlag2.addItem(new FlagPart(R.drawable.us_flag2_red,100, 7));


            FlagGroup usFlag3 = new FlagGroup(R.drawable.us_flag3,"USA");

            usFlag3.addItem(new FlagPart(R.drawable.us_flag3_bleu,100, 3));
            usFlag3.addItem(new FlagPart(R.drawable.us_flag3_red,100, 6));
            usFlag3.addItem(new FlagPart(R.drawable.us_flag3_white,100, 2));


            FlagGroup usFlag4 = new FlagGroup(R.drawable.us_flag4,"Left-Right");
            usFlag4.addItem(new FlagPart(R.drawable.us_flag4_left,100, 7));
            usFlag4.addItem(new FlagPart(R.drawable.us_flag4_right,100, 7));



            FlagGroup usFlag5 = new FlagGroup(R.drawable.us_flag5,"Stars");
            // This group starts with the base drawable before its own colored parts.
            usFlag5.addItem(new FlagPart(R.drawable.base,100, 1));
            usFlag5.addItem(new FlagPart(R.drawable.us_flag5_blue,80, 3));
            usFlag5.addItem(new FlagPart(R.drawable.us_flag5_white,100, 2));

            FlagGroup usFlag6 = new FlagGroup(R.drawable.us_flag6,"USA");
            usFlag6.addItem(new FlagPart(R.drawable.us_flag6_blue,100, 7));
            usFlag6.addItem(new FlagPart(R.drawable.us_flag6_red,100, 6));

            FlagGroup usFlag7 = new FlagGroup(R.drawable.us_flag7,"Eagle");
            usFlag7.addItem(new FlagPart(R.drawable.us_flag7_blue,100, 6));
            usFlag7.addItem(new FlagPart(R.drawable.us_flag7_red,100, 6));
            usFlag7.addItem(new FlagPart(R.drawable.us_flag7_white,100, 6));

            FlagGroup usFlag8 = new FlagGroup(R.drawable.us_flag8,"Eagle 2");
            // The last group reuses its preview drawable as its single part.
            usFlag8.addItem(new FlagPart(R.drawable.us_flag8,100, 7));

            // Arrays.asList returns a fixed-size list, so callers cannot add or remove groups from
            // it.
            return Arrays.asList(usFlag, usFlag2, usFlag3, usFlag4,usFlag5,usFlag6,usFlag7,usFlag8);
        }
        return null;
    }

}
