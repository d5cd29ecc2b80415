/*
 * Holds the product and company names. They are read through the configuration that
 * AbstractProperties builds from the customer properties file in the context directory.
 */
package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CustomerProperties extends AbstractProperties {

    static final String PRODUCT_NAME = "productName";

    static final String COMPANY_NAME = "companyname";

    @Autowired
    CustomerProperties(
            @Value(value = "${contextDir}")
            final String contextDir) {

        super(RssUtil.appendFileSeparator(contextDir) + GatekeeperConstants.CUSTOMER_PROPS);
        // A blank or whitespace-only product name becomes null here, and that value is pushed to
        // both RssUtil and the configuration at startup.
        setProductName(StringUtils.trimToNull(getProductName()));
    }

    String getProductName() {
        return configuration.getString(PRODUCT_NAME);
    }

    void setProductName(final String productName) {
        // Updating RssUtil alongside the configuration keeps both copies of the product name in
        // step.
        RssUtil.setProductName(productName);
        configuration.setProperty(PRODUCT_NAME, productName);
    }

    String getCompanyName() {
        return configuration.getString(COMPANY_NAME);
    }

    void setCompanyName(final String companyName) {
        configuration.setProperty(COMPANY_NAME, companyName);
    }
}
