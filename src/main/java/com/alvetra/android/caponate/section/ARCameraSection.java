package com.alvetra.android.caponate.section;

/**
 * Augmented reality (type 13): labelled points over the camera preview.
 */
public class ARCameraSection extends Section {

	public ARCameraSection() {
		sectionType = TYPE_AR_CAMERA;
	}
}
