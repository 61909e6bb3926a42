/*
 * Pairs one JavaMail Part from a message with the ElementType chosen for it, so the attachment
 * content and its type travel together; with the empty constructor both stay null until the
 * setters run.
 */
package com.fenvivik.webtop.elements;

import javax.mail.Part;

/**
 * ElementAttachment.java
 *
 * holds an email attachment parts and the associated element type
 */
public class ElementAttachment {
    private Part part;
    private ElementType elementType;

    public void setPart(Part part) {
        this.part = part;
    }
    public void setElementType(ElementType elementType) {
        this.elementType = elementType;
    }

    public Part getPart() {
        return part;
    }
    public ElementType getElementType() {
        return elementType;
    }

    public ElementAttachment() {
    }

    public ElementAttachment(Part part, ElementType elementType) {
        this.part = part;
        this.elementType = elementType;
    }
}
