/*
 * Builder-made data flow of a SAST finding, holding input calls and function steps.
 */
package com.valsanor.bolt.model.sast;

import com.valsanor.bolt.model.Model;

import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class SastDataFlow extends Model {

	private String id;
	private Date createdTime;
	private Double ageRating;
	private List<SastFunctionCall> inputFlow;
	private List<SastFunctionStep> steps;

	/**
	 * Non-null steps win even when empty, giving 0 whatever inputFlow holds; null steps fall back
	 * to inputFlow's size, then 0.
	 */
	public int getStepsCount() {
		if (steps != null) {
			return steps.size();
		}

		return inputFlow != null ? inputFlow.size() : 0;
	}
}
