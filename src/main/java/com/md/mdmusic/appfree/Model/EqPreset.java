/*
 * Serializable value holder for one equalizer preset: an integer id, a display name, a custom flag
 * and five short band levels, each read and written through a plain getter and setter.
 */
package com.md.mdmusic.appfree.Model;

import java.io.Serializable;

public class EqPreset implements Serializable {

	int id;
	String name;
	boolean custom;
	/**
	 * Five fixed band slots; nothing in this class ties them to frequencies or checks their range.
	 */
	short band0;
	short band1;
	short band2;
	short band3;
	short band4;
	
	/**
	 * Takes all eight values in field order and stores them as given, with no checks.
	 */
	public EqPreset(int id, String name, boolean custom, short band0, short band1, short band2, short band3, short band4) {
		this.id = id;
		this.name = name;
		this.custom = custom;
		this.band0 = band0;
		this.band1 = band1;
		this.band2 = band2;
		this.band3 = band3;
		this.band4 = band4;
	}
	
	/**
	 * Returns the name as is, so anything that shows the object as text shows the preset name.
	 */
	@Override
	public String toString() {
		return this.name;
	}
	
	public int GetID(){
		return id;
	}
	public void SetID(int id){
		this.id = id;
	}
	public String GetName(){
		return name;
	}
	public void SetName(String name){
		this.name = name;
	}
	public boolean IsCustom(){
		return custom;
	}
	public void SetIsCustom(boolean custom){
		this.custom = custom;
	}
	public short GetBand0(){
		return band0;
	}
	public void SetBand0(short band0){
		this.band0 = band0;
	}
	public short GetBand1(){
		return band1;
	}
	public void SetBand1(short band1){
		this.band1 = band1;
	}
	public short GetBand2(){
		return band2;
	}
	public void SetBand2(short band2){
		this.band2 = band2;
	}
	public short GetBand3(){
		return band3;
	}
	public void SetBand3(short band3){
		this.band3 = band3;
	}
	public short GetBand4(){
		return band4;
	}
	public void SetBand4(short band4){
		this.band4 = band4;
	}
}
