/*
 * Field annotation that attaches the ValidateCodeValidate rule to a view field; message,
 * messageResId and sequence follow the usual Saripaar rule-annotation attributes.
 */
package com.galtelio.edu.zxapp.commons.validate;

import com.mobsandgeeks.saripaar.annotation.ValidateUsing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ValidateUsing(ValidateCodeValidate.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface MobileValidateCode {
    String message() default "Validation fails";

    int messageResId() default -1;

    int sequence() default -1;
}
