/*
 * Returns the entity of a 200 response, or null when the status differs or the response has no
 * entity.
 */
package com.melnevik.sso.sdk.http;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http请求返回处理
 * 
 */
public class HttpResponseHandler{
	private final Logger LOGGER = LoggerFactory.getLogger(getClass());
	
	public HttpEntity handleResponse(HttpResponse response) throws ClientProtocolException,IOException {
		HttpEntity entity = null;
		try {
			int status =response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                return null;
            } else {
                entity = response.getEntity();
                if(null!=entity){
               	 return entity;
                }
            }
            return null;
        } catch (Exception e) {
        	LOGGER.error(e.getMessage(), e.getCause());
			throw e;
		}
	}
}
