/*
 * Mutable holder for a template id, an organization number and an org view id. The two long fields
 * read 0 and orgNumber reads null until their setters are called.
 */
package kd.epm.eb.business.template;

public class SchemaOrgInfo {

        private long templateId;
        private String orgNumber;
        private long orgViewId;

        public long getTemplateId() {
            return templateId;
        }

        public void setTemplateId(long templateId) {
            this.templateId = templateId;
        }

        public String getOrgNumber() {
            return orgNumber;
        }

        public void setOrgNumber(String orgNumber) {
            this.orgNumber = orgNumber;
        }

        public long getOrgViewId() {
            return orgViewId;
        }

        public void setOrgViewId(long orgViewId) {
            this.orgViewId = orgViewId;
        }
    }
