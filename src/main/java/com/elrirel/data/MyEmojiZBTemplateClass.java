/*
 * Named group of ZB templates, pairing a class name with its members.
 */
package com.elrirel.data;

import java.util.List;

public class MyEmojiZBTemplateClass {
    public String className;
    public List<MyEmojiZBTemplate> myEmojiZBTemplates;
}
