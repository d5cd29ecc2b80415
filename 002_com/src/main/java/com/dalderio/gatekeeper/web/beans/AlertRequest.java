/*
 * Carries an alert submission whose fields are checked by Bean Validation. The message constants
 * are shared with the annotations below, and siteKey is the only field with no constraint.
 */
package com.dalderio.gatekeeper.web.beans;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

public class AlertRequest {

   public static final String REQUIRED_FIELD = "is a required field";
   public static final String MUST_BE_4096 = "must be 4096 characters or less";
   public static final String MUST_BE_255 = "must be 255 characters or less";
   public static final String MUST_BE_64 = "must be 64 characters or less";

   @NotBlank(message = REQUIRED_FIELD)
   @Size(max = 255, message = MUST_BE_255)
   private final String summary;
   @NotBlank(message = REQUIRED_FIELD)
   @Size(max = 64, message = MUST_BE_64)
   private final String category;
   /**
    * Zero is allowed; only a negative priority fails.
    */
   @Min(value = 0, message = "'priority' must be 0 or higher")
   private final int priority;
   @NotBlank(message = REQUIRED_FIELD)
   @Size(max = 64, message = MUST_BE_64)
   private final String key;
   @NotBlank(message = REQUIRED_FIELD)
   @Size(max = 4096, message = MUST_BE_4096)
   private final String info;
   private final String siteKey;

   public AlertRequest(String summary, String category, int priority, String key, String info, String siteKey) {
      this.summary = summary;
      this.category = category;
      this.priority = priority;
      this.key = key;
      this.info = info;
      this.siteKey = siteKey;
   }

   public String getSummary() {
      return summary;
   }

   public String getCategory() {
      return category;
   }

   public int getPriority() {
      return priority;
   }

   public String getKey() {
      return key;
   }

   public String getInfo() {
      return info;
   }

   public String getSiteKey() {
      return siteKey;
   }
}
