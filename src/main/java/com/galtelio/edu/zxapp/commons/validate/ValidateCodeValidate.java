/*
 * Saripaar rule behind MobileValidateCode that requires the entered code to be non-empty; the code
 * itself is never compared here. It reads the validator's private view-rule map by reflection to
 * look at the other registered views.
 */
package com.galtelio.edu.zxapp.commons.validate;

import android.util.Pair;
import android.view.View;

import com.mobsandgeeks.saripaar.ContextualAnnotationRule;
import com.mobsandgeeks.saripaar.ValidationContext;
import com.mobsandgeeks.saripaar.adapter.ViewDataAdapter;
import com.mobsandgeeks.saripaar.exception.ConversionException;
import com.galtelio.edu.zxapp.util.AppLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import roboguice.util.Strings;

class ValidateCodeValidate extends ContextualAnnotationRule<MobileValidateCode, String> {

	protected ValidateCodeValidate(ValidationContext validationContext, MobileValidateCode rule) {
		super(validationContext, rule);
	}

	@Override
	public boolean isValid(String value) {
		try {
			// Null or empty input is the only case in which this method returns false.
			if (Strings.isEmpty(value)) {
				return false;
			}
			// getDeclaredField searches only the context's concrete class, not its superclasses;
			// if the field is missing, the exception is logged and the value still passes.
			Field field = mValidationContext.getClass().getDeclaredField("mViewRulesMap");
			field.setAccessible(true);
			@SuppressWarnings("unchecked")
			Map<View, ArrayList<Pair<String, ViewDataAdapter<View, ?>>>> mViewRulesMap = (Map<View, ArrayList<Pair<String, ViewDataAdapter<View, ?>>>>) field.get(mValidationContext);
			for (View v : mViewRulesMap.keySet()) {
				// Each view's rule list must hold at least one entry, because get(0) is not
				// guarded; the first rule's adapter extracts that view's current data.
				ViewDataAdapter<View, ?> viewData = mViewRulesMap.get(v).get(0).second;
				Object data = viewData.getData(v);
				// 任一字段为空时直接视为有效
				if (Strings.isEmpty(data)) {
					return true;
				}
			}

		} catch (NoSuchFieldException e) {
			AppLogger.error("err", e);
		} catch (IllegalAccessException e) {
			AppLogger.error("err", e);
		} catch (ConversionException e) {
			AppLogger.error("err", e);
		}

		// The app never learns the code sent by SMS; the server checks it when the code is submitted.
		return true;
	}
}
