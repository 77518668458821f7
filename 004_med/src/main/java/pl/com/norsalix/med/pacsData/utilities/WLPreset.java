/*
 * Holds a named window and level preset for one modality, exposed to JSON through the annotated
 * getters. Jackson can use the protected no-argument constructor, while code uses the
 * four-argument one.
 */
package pl.com.norsalix.med.pacsData.utilities;

import com.fasterxml.jackson.annotation.JsonProperty;

public class WLPreset {

    protected int window; // window w
    protected int level; // level l
    protected String name;
    protected String label;
    protected String modality;

    /**
     * constructor JSON-compatible
     */
    protected WLPreset() {

    }

    /**
     * The name field is not set here and stays null until setName is called.
     */
    public WLPreset(String label, int window, int level, String modality) {
        super();
        setLabel(label);
        setWindow(window);
        setLevel(level);
        setModality(modality);
    }

    public String toString() {
        // Labels containing 'domyślne' or 'manual', ignoring case and surrounding spaces, print as
        // modality-label only. Any other label appends the values, e.g. label 'A', window 400 and
        // level 40 on CT give 'CT-A(W:400 L:40)'.
        if (label.trim().toLowerCase().contains("domy\u015blne")) {
            return modality + "-" + label;
        } else if (label.trim().toLowerCase().contains("manual")) {
            return modality + "-" + label;
        }
        return modality + "-" + label + "(W:" + window + " L:" + level + ")";
    }

    @JsonProperty
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @JsonProperty
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @JsonProperty
    public int getWindow() {
        return window;
    }

    public void setWindow(int window) {
        this.window = window;
    }

    @JsonProperty
    public String getModality() {
        return modality;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
