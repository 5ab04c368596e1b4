/*
 * Holds license arguments read from an Android Bundle; a null bundle leaves every field at its
 * default.
 */
package com.aldatix.android.manager.license;

import android.os.Bundle;

public class ArgumentWrapper
{
  String packageName = null;
  String serialNumber = null;
  byte[] key;
  int stateCode = 0;

  public ArgumentWrapper()
  {

  }

  public ArgumentWrapper(final Bundle bundle)
  {
    if (bundle != null)
    {
      this.packageName = bundle.getString( "package_name" );
      this.serialNumber = bundle.getString( "serial_number" );
      this.key = bundle.getByteArray( "key" );
      // Bundle.getInt returns 0 when "state_code" is absent, matching the field's default.
      this.stateCode = bundle.getInt( "state_code" );
    }
  }
}
