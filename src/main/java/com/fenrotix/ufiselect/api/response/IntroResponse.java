/*
 * Adds an Intro list that starts as an empty ArrayList.
 */
package com.fenrotix.ufiselect.api.response;

import com.fenrotix.ufiselect.api.data.Intro;

import java.util.ArrayList;

public class IntroResponse extends BaseResponse {

    public ArrayList<Intro> listItem = new ArrayList<Intro>();
}
