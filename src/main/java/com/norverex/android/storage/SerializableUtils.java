/*
 * Shared routines that write the fields of Contactable objects, their locations and contact
 * extended profiles to object streams, and read them back in the same order. Each optional part, a
 * location or a profile, starts with a marker byte: 's' when data follows and 'p' when it is
 * absent. The group serializers call writeContactable and readContactable in the middle of their
 * own records, so any change here changes their stream layout too.
 */
package com.norverex.android.storage;

import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.contact.ContactExtendedProfile;
import com.melmelia.norverex.model.contact.Location;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializableUtils 
{

	public static void writeContactable(ObjectOutputStream aOutStream, Contactable aContactable) throws IOException
	{
		// The written order is history flag, relationship count, unread count, icon id, then
		// location; readContactable reads them back in that order.
		aOutStream.writeBoolean(aContactable.isHistoryEnabled());
		aOutStream.writeInt(aContactable.getNumberOfRelationships());
		aOutStream.writeInt(aContactable.getNumUnreadMessages());
		aOutStream.writeInt(aContactable.getIconId());
		
		writeLocation(aOutStream,aContactable.getLocation());
	}
	
	
	protected static void writeLocation(ObjectOutputStream aOutStream, Location aLocation)throws IOException
	{
		if ( aLocation == null )
		{
			// Only the 's' marker is tested on read, so this byte just has to differ from 's'.
			aOutStream.writeByte('p');
		}
		else
		{
			aOutStream.writeByte('s');
			
			// Strings go out as objects, so a null string field round-trips as null.
			aOutStream.writeObject(aLocation.getSrc());
			aOutStream.writeObject(aLocation.getArea());
			aOutStream.writeObject(aLocation.getCountry());
			aOutStream.writeObject(aLocation.getLocalname());
			aOutStream.writeObject(aLocation.getName());
			aOutStream.writeDouble(aLocation.getAccuracy());
			aOutStream.writeDouble(aLocation.getLat());
			aOutStream.writeDouble(aLocation.getLon());
			aOutStream.writeDouble(aLocation.getTime());
		}		
	}
	
	public static void readContactable(java.io.ObjectInputStream aInputStream, Contactable aContactable) throws IOException, ClassNotFoundException
	{
		if ( aInputStream.readBoolean() )
		{
			aContactable.enableHistory();
		} 
		else 
		{
			aContactable.disableHistory();
		}
		
		aContactable.setNumberOfRelationships(aInputStream.readInt());
		aContactable.setNumunreadMessages(aInputStream.readInt());
		aContactable.setIconId(aInputStream.readInt());
		
		aContactable.setLocation(readLocation(aInputStream));
	}
	
	protected static Location readLocation(java.io.ObjectInputStream aInputStream) throws IOException, ClassNotFoundException
	{
		Location location = null;
		
		byte locationBoolean = aInputStream.readByte();
		
		// Any marker other than 's' yields null without reading further, so an absent location
		// costs one byte.
		if ( locationBoolean == 's' )
		{
			String locSrc = (String) aInputStream.readObject();
			String locArea = (String) aInputStream.readObject();
			String locCountry = (String) aInputStream.readObject();
			String locLocalname = (String) aInputStream.readObject();
			String locName = (String) aInputStream.readObject();
			Double locAccuracy = aInputStream.readDouble();
			Double locLat = aInputStream.readDouble();
			Double locLon = aInputStream.readDouble();
			Double locTime = aInputStream.readDouble();
			
			// The constructor takes its arguments in a different order from the stream, with
			// longitude before latitude; keep both orders in mind when adding a field.
			location = new Location(locSrc,locLon,locLat,locName,locAccuracy,locLocalname,locArea,locCountry,locTime);
		}
			
		return location;
	}
	
	public static void writeExtendedProfile(ObjectOutputStream aOutStream, ContactExtendedProfile aProfile) throws IOException
	{
		if ( aProfile == null )
		{
			aOutStream.writeByte('p');
		} 
		else 
		{
			aOutStream.writeByte('s');
			
			aOutStream.writeObject(aProfile.getFirstName());
			aOutStream.writeObject(aProfile.getMiddleName());
			aOutStream.writeObject(aProfile.getSurname());
			aOutStream.writeObject(aProfile.getAbout());
			// urls and tags are written as whole objects and read back with a String[] cast.
			aOutStream.writeObject(aProfile.getUrls());
			aOutStream.writeObject(aProfile.getTags());
			
			// The home location is nested with its own marker byte, so a profile without one still
			// stays aligned.
			writeLocation(aOutStream, aProfile.getHomeLocation());
			
			aOutStream.writeInt(aProfile.getUtcOffset());
			aOutStream.writeInt(aProfile.getSex());
			aOutStream.writeInt(aProfile.getRelationshipStatus());
			aOutStream.writeInt(aProfile.getAfter());
			aOutStream.writeInt(aProfile.getDobDay());
			aOutStream.writeInt(aProfile.getDobMonth());
			aOutStream.writeInt(aProfile.getDobYear());
			aOutStream.writeInt(aProfile.getDateOfBirthFlag());
		}
	}
	
	public static ContactExtendedProfile readExtendedProfile(ObjectInputStream aInStream) throws IOException, ClassNotFoundException
	{
		ContactExtendedProfile extProfile = null;
		// As with locations, only 's' means a profile follows; any other byte returns null after
		// that one byte.
		byte extendedProfileFlag = aInStream.readByte();
		
		if ( extendedProfileFlag == 's' )
		{
			String firstName = (String) aInStream.readObject();
			String middleName = (String) aInStream.readObject();
			String surName = (String) aInStream.readObject();
			String about = (String) aInStream.readObject();
			
			String[] urls = (String[]) aInStream.readObject();
			String[] tags = (String[]) aInStream.readObject();
			
			Location homeLocation = readLocation(aInStream);
			
			int utcOffset = aInStream.readInt();
			int sex = aInStream.readInt();
			int relationStatus = aInStream.readInt();
			int lookingFor = aInStream.readInt();
			int dobDay = aInStream.readInt();
			int dobMonth = aInStream.readInt();
			int dobYear = aInStream.readInt();
			int dobFlags = aInStream.readInt();
			
			extProfile = new ContactExtendedProfile();
			
			extProfile.setFirstName(firstName);
			extProfile.setMiddleName(middleName);
			extProfile.setSurname(surName);
			extProfile.setAbout(about);
			
			extProfile.setUrls(urls);
			extProfile.setTags(tags);
			extProfile.setHomeLocation(homeLocation);
			
			extProfile.setUtcOffset(utcOffset);
			extProfile.setSex(sex);
			extProfile.setRelationshipStatus(relationStatus);
			extProfile.setAfter(lookingFor);
			// Day, month and year are set in one call, before the date-of-birth flag, in the order
			// they were written.
			extProfile.setDateOfBirth(dobDay, dobMonth, dobYear);
			extProfile.setDateOfBirthFlag(dobFlags);
		} 
			
		return extProfile;
	}

}
