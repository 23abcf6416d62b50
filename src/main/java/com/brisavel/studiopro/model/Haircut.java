/*
 * Serializable Gson model of one haircut entry: a display name, TV name and picture, texture, hair
 * type, video details, lookbook pictures, a new flag, and five product groups (hairspray, mousse,
 * cream and two numbered products) with names, descriptions, EAN codes and pictures. Every field
 * fixes its JSON key with SerializedName, so Java fields can be renamed without changing the
 * format. Each also carries Expose, so it is still mapped when Gson is built to skip fields
 * without that annotation. The getters and setters only read and write these fields.
 */
package com.brisavel.studiopro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Haircut implements Serializable
{

	/**
	 * Field names match their JSON keys, capitals included; setters take lower-case parameter
	 * names and assign through this.
	 */
	@SerializedName("Name")
	@Expose
	private String Name;

	@SerializedName("TvHaircutName")
	@Expose
	private String TvHaircutName;
	@SerializedName("TvHaircutPic")
	@Expose
	private String TvHaircutPic;
	@SerializedName("TextureName")
	@Expose
	private String TextureName;
	
	@SerializedName("HairsprayName")
	@Expose
	private String HairsprayName;
	@SerializedName("HairsprayDescription")
	@Expose
	private String HairsprayDescription;
	@SerializedName("HairsprayHashtag")
	@Expose
	private String HairsprayHashtag;
	/**
	 * EAN codes here are held as primitive long, so a missing key reads as 0 rather than null.
	 */
	@SerializedName("HairsprayEAN")
	@Expose
	private long HairsprayEAN;
	@SerializedName("HairsprayPicture")
	@Expose
	private String HairsprayPicture;

	@SerializedName("MousseName")
	@Expose
	private String MousseName;
	@SerializedName("MousseDescription")
	@Expose
	private String MousseDescription;
	@SerializedName("MousseHashtag")
	@Expose
	private String MousseHashtag;
	@SerializedName("MousseEAN")
	@Expose
	private long MousseEAN;
	@SerializedName("MoussePicture")
	@Expose
	private String MoussePicture;

	/**
	 * The cream group has no hashtag field, unlike the hairspray, mousse and numbered product
	 * groups.
	 */
	@SerializedName("CreamName")
	@Expose
	private String CreamName;
	@SerializedName("CreamDescription")
	@Expose
	private String CreamDescription;
	@SerializedName("CreamEAN")
	@Expose
	private long CreamEAN;
	@SerializedName("CreamPicture")
	@Expose
	private String CreamPicture;

	/**
	 * Hair type is a free string; no set of allowed values is checked here.
	 */
	@SerializedName("Hairtype")
	@Expose
	private String Hairtype;

	/**
	 * Product1 and Product2 are generic product slots with the same five parts as the hairspray
	 * and mousse groups; only their EAN types differ.
	 */
	@SerializedName("Product1Name")
	@Expose
	private String Product1Name;
	@SerializedName("Product1Description")
	@Expose
	private String Product1Description;
	@SerializedName("Product1Hashtag")
	@Expose
	private String Product1Hashtag;
	@SerializedName("Product1EAN")
	@Expose
	private long Product1EAN;
	@SerializedName("Product1Picture")
	@Expose
	private String Product1Picture;

	@SerializedName("Product2Name")
	@Expose
	private String Product2Name;
	@SerializedName("Product2Description")
	@Expose
	private String Product2Description;
	@SerializedName("Product2Hashtag")
	@Expose
	private String Product2Hashtag;
	/**
	 * Unlike the other EAN fields this one is a boxed Long, so it stays null when the key is
	 * missing and getProduct2EAN can return null.
	 */
	@SerializedName("Product2EAN")
	@Expose
	private Long Product2EAN;
	@SerializedName("Product2Picture")
	@Expose
	private String Product2Picture;

	// Video info
	@SerializedName("Video")
	@Expose
	private String Video;
	@SerializedName("VideoImage")
	@Expose
	private String VideoImage;
	@SerializedName("ShareVideoLink")
	@Expose
	private String ShareVideoLink;

	/**
	 * Starts as an empty ArrayList, so callers can iterate without a null check when the key is
	 * absent.
	 */
	@SerializedName("LookbookPics")
	@Expose
	private List<String> LookbookPics = new ArrayList<String>();
	
	/**
	 * Defaults to false and has no setter, so within this class only deserialization can make it
	 * true.
	 */
	@SerializedName("is_new")
	@Expose
	private boolean isNew=false;


	public String getName() {
		return Name;
	}


	public void setName(String name) {
		this.Name = name;
	}

	public String getTvHaircutName() {
		return TvHaircutName;
	}


	public void setTvHaircutName(String TvHaircutName) {
		this.TvHaircutName = TvHaircutName;
	}

	public String getTvHaircutPic() {
		return TvHaircutPic;
	}


	public void setTvHaircutPic(String TvHaircutPic) {
		this.TvHaircutPic = TvHaircutPic;
	}
	
	public String getTextureName() {
		return TextureName;
	}


	public void setTextureName(String TextureName) {
		this.TextureName = TextureName;
	}	

	/**
	 * Returns the value of the Video key; the getter's name differs from the field, and no
	 * matching setter exists.
	 */
	public String getVideoName() {
		return Video;
	}



	public String getVideoImage() {
		return VideoImage;
	}

	public void setVideoImage(String videoImage) {
		this.VideoImage = videoImage;
	}


	public String getShareVideoLink() {
		return ShareVideoLink;
	}


	public void setShareVideoLink(String shareVideoLink) {
		this.ShareVideoLink = shareVideoLink;
	}


	/**
	 * Returns the stored list itself, not a copy, so changes made by the caller alter this
	 * haircut.
	 */
	public List<String> getLookbookPics() {
		return LookbookPics;
	}


	/**
	 * Replaces the whole list; a null argument makes getLookbookPics return null.
	 */
	public void setLookbookPics(List<String> lookbookPics) {
		this.LookbookPics = lookbookPics;
	}

	public String getHairsprayName() {
		return HairsprayName;
	}


	public void setHairsprayName(String hairsprayName) {
		this.HairsprayName = hairsprayName;
	}


	public String getHairsprayDescription() {
		return HairsprayDescription;
	}


	public void setHairsprayDescription(String hairsprayDescription) {
		this.HairsprayDescription = hairsprayDescription;
	}


	public String  getHairsprayHashtag() {
		return HairsprayHashtag;
	}


	public void setHairsprayHashtag(String hairsprayHashtag) {
		this.HairsprayHashtag = hairsprayHashtag;
	}


	/**
	 * Returns 0 when the key was absent or the value was never set.
	 */
	public long getHairsprayEAN() {
		return HairsprayEAN;
	}


	public void setHairsprayEAN(long hairsprayEAN) {
		this.HairsprayEAN = hairsprayEAN;
	}


	public String getHairsprayPicture() {
		return HairsprayPicture;
	}


	public void setHairsprayPicture(String hairsprayPicture) {
		this.HairsprayPicture = hairsprayPicture;
	}


	public String getMousseName() {
		return MousseName;
	}


	public void setMousseName(String mousseName) {
		this.MousseName = mousseName;
	}


	public String  getMousseDescription() {
		return MousseDescription;
	}


	public void setMousseDescription(String mousseDescription) {
		this.MousseDescription = mousseDescription;
	}


	public String getMousseHashtag() {
		return MousseHashtag;
	}


	public void setMousseHashtag(String mousseHashtag) {
		this.MousseHashtag = mousseHashtag;
	}


	public long getMousseEAN() {
		return MousseEAN;
	}


	public void setMousseEAN(long mousseEAN) {
		this.MousseEAN = mousseEAN;
	}


	public String getMoussePicture() {
		return MoussePicture;
	}


	public void setMoussePicture(String moussePicture) {
		this.MoussePicture = moussePicture;
	}



	public String getCreamName() {
		return CreamName;
	}


	public void setCreamName(String creamName) {
		this.CreamName = creamName;
	}


	public String getCreamDescription() {
		return CreamDescription;
	}


	public void setCreamDescription(String creamDescription) {
		this.CreamDescription = creamDescription;
	}


	public long getCreamEAN() {
		return CreamEAN;
	}


	public void setCreamEAN(long creamEAN) {
		this.CreamEAN = creamEAN;
	}


	public String getCreamPicture() {
		return CreamPicture;
	}


	public void setCreamPicture(String creamPicture) {
		this.CreamPicture = creamPicture;
	}


	public String getHairtype() {
		return Hairtype;
	}


	public void setHairtype(String hairtype) {
		this.Hairtype = hairtype;
	}


	public String getProduct1Name() {
		return Product1Name;
	}


	public void setProduct1Name(String product1Name) {
		this.Product1Name = product1Name;
	}


	public String getProduct1Description() {
		return Product1Description;
	}


	public void setProduct1Description(String product1Description) {
		this.Product1Description = product1Description;
	}


	public String getProduct1Hashtag() {
		return Product1Hashtag;
	}


	public void setProduct1Hashtag(String product1Hashtag) {
		this.Product1Hashtag = product1Hashtag;
	}


	public long getProduct1EAN() {
		return Product1EAN;
	}


	public void setProduct1EAN(long product1EAN) {
		this.Product1EAN = product1EAN;
	}


	public String getProduct1Picture() {
		return Product1Picture;
	}


	public void setProduct1Picture(String product1Picture) {
		this.Product1Picture = product1Picture;
	}


	public String getProduct2Name() {
		return Product2Name;
	}


	public void setProduct2Name(String product2Name) {
		this.Product2Name = product2Name;
	}


	public String getProduct2Description() {
		return Product2Description;
	}


	public void setProduct2Description(String product2Description) {
		this.Product2Description = product2Description;
	}


	public String getProduct2Hashtag() {
		return Product2Hashtag;
	}


	public void setProduct2Hashtag(String product2Hashtag) {
		this.Product2Hashtag = product2Hashtag;
	}


	/**
	 * Returns null when no Product2EAN was read or set; unboxing that result into a long throws
	 * NullPointerException.
	 */
	public Long getProduct2EAN() {
		return Product2EAN;
	}


	/**
	 * Accepts null, which the primitive-typed EAN setters cannot.
	 */
	public void setProduct2EAN(Long product2EAN) {
		this.Product2EAN = product2EAN;
	}


	public String getProduct2Picture() {
		return Product2Picture;
	}


	public void setProduct2Picture(String product2Picture) {
		this.Product2Picture = product2Picture;
	}


	/**
	 * Read-only accessor for the is_new key; see the field for how it becomes true.
	 */
	public boolean isNew() {
		return isNew;
	}

}
