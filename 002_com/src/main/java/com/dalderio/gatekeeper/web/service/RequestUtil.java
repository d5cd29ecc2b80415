package com.dalderio.gatekeeper.web.service;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class RequestUtil {

    /**
     * Get the spring request object from the current request context. Throws an
     * IllegalStateException if there was no Spring context.
     *
     * @return HttpServletRequest for the current spring request context
     * @throws IllegalStateException if there is no current request context
     */
    public HttpServletRequest getSpringRequest() {
        // Outside a request thread, for example in a scheduled task, there are no request
        // attributes. That case and a missing request both end in the IllegalStateException below.
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = null != servletRequestAttributes ? servletRequestAttributes.getRequest() : null;
        if (request == null) {
            throw new IllegalStateException("RequestUtil.getSpringRequest was called but there was no Spring Context!");
        }
        return request;
    }
}
