/*
 * Holds one icon choice: its position in the icon list and the drawable resource id it shows.
 * toString gives the resource id as decimal text, not the position.
 */
package com.minotor.travelexpense2;

public class IconItem {
    public int iconItemId;
    public int iconRes_id;

    public IconItem ( int iconItemId, int iconRes_id){
        this.iconItemId = iconItemId;
        this.iconRes_id = iconRes_id;
    }

    public int getIconItemId(){
        return iconItemId;
    }

    public int getIconRes_id(){
        return iconRes_id;
    }

    public void setIconItemId(int iconItemId){
        this.iconItemId = iconItemId;
    }

    public void setIconRes_id (int iconRes_id){
        this.iconRes_id = iconRes_id;
    }

    @Override
    public String toString () {
        return String.valueOf(iconRes_id);
    }
}
