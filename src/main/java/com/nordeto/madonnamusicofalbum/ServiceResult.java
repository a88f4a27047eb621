package com.nordeto.madonnamusicofalbum;

/**
 * What a ServiceRequest hands back: the audio cache service.
 */
final class ServiceResult {
	/**
	 * ServiceRequest stores its AudioCacheService here.
	 */
	final AudioCacheManager service;

	ServiceResult(final AudioCacheManager service) {
		this.service = service;
	}
}
