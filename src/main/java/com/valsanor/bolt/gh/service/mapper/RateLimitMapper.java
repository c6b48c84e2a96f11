package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhRateLimitDto;
import com.valsanor.bolt.gh.connector.dto.GhRateLimitsDto;
import com.valsanor.bolt.model.gh.RateLimit;

import java.util.Date;

/**
 * Builds a rate limit model from the rate limit response, preferring resources.core and falling
 * back to the top-level rate. toGhModel returns null.
 */
public class RateLimitMapper extends GhBaseModelMapper<GhRateLimitsDto, RateLimit> {

	@Override
	public GhRateLimitsDto toGhModel(RateLimit model) {
		return null;
	}

	@Override
	public RateLimit fromGHModel(GhRateLimitsDto dto) {
		if (dto == null) {
			return null;
		}
		final GhRateLimitDto rateLimitDto;
		if (dto.getResources() != null && dto.getResources().getCore() != null) {
			rateLimitDto = dto.getResources().getCore();
		} else if (dto.getRate() != null) {
			rateLimitDto = dto.getRate();
		} else {
			// With neither section present, there is nothing to map, so no model is returned.
			return null;
		}

		RateLimit model = new RateLimit();
		Date resetDate = getTimestampUTC(rateLimitDto.getReset());
		model.setResetDate(resetDate);
		model.setLimit(rateLimitDto.getLimit());
		model.setRemaining(rateLimitDto.getRemaining());
		model.setUsed(rateLimitDto.getUsed());
		// Every model built here has detailed logging switched on.
		model.setDetailedLogging(true);
		return model;
	}

	/**
	 * The reset value is epoch seconds and is scaled to milliseconds, so 1700 becomes 1,700,000
	 * ms. Null gives null.
	 */
	private Date getTimestampUTC(Long dateLong) {
		try {
			if (dateLong == null) {
				return null;
			}
			return new Date(dateLong * 1000);
		} catch (Exception e) {
			return null;
		}
	}
}
