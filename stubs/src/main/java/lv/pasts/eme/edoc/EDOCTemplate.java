/*
 * Stand-in for the EDOC 1.x container library, written for this project from its callers:
 * the template a container was made from (description, id, URL, organization, version).
 */
package lv.pasts.eme.edoc;

public class EDOCTemplate {

    String description;
    String id;
    String url;
    String organization;
    String version;

    EDOCTemplate() {
    }

    public String getDescription() {
        return description;
    }

    public String getID() {
        return id;
    }

    public String getURL() {
        return url;
    }

    public String getOrganization() {
        return organization;
    }

    public String getVersion() {
        return version;
    }
}
