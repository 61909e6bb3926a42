/*
 * Base class of the request handlers, sharing one helper that prepares the disk-quota error page.
 */
package com.fenvivik.webtop.requesthandlers;

import org.apache.velocity.VelocityContext;

public class TopRequestHandler
{
	/**
	 * Puts both values into the context and returns the quota error template path for the caller
	 * to render.
	 */
	protected String diskQuotaError(final String quota, final String currentSize, final VelocityContext context)
	{
		context.put("quota", quota);
		context.put("currentSize", currentSize);
		return "/errors/quotaError.vm";
	}
}
