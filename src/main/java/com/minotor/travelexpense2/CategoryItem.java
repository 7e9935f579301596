/*
 * Plain holder for one category row, pairing its numeric id and icon id with its display name; the
 * accessors read and replace each field, and string conversion yields only the name.
 */
package com.minotor.travelexpense2;

public class CategoryItem {
    public long categoryId;
    public int iconId;
    public String category;

    public CategoryItem(long categoryId, int iconId, String category){
        this.categoryId = categoryId;
        this.category = category;
        this.iconId = iconId;
    }

    public String getCategory() {
        return category;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public int getIcon_id() {
        return iconId;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public void setIcon_id(int iconId) {
        this.iconId = iconId;
    }

    /**
     * Returning just the name means any code that turns an item into text shows the category
     * label, not the ids.
     */
    @Override
    public String toString(){
        return category;
    }
}
