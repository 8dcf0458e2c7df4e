/*
 * Holds the parsed superintendent response, which may be null, for sharing between screens.
 */
package net.dorrilin.rewrite.model

class SuperintendentModel(var mBioGalleryResponse: BioGalleryResponse?)
