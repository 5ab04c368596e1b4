/*
 * Install status of an app; the first three constants print Japanese labels, while NULL keeps the
 * default enum text "NULL".
 */
package com.aldatix.android.manager.entity;

public enum InstallState {
	INSTALLED {
		@Override
		public String toString() {
			return "インストール済み";
		}
	},
	NOT_INSTALLED {
		@Override
		public String toString() {
			return "未インストール";
		}
	},
	UPDATABLE {
		@Override
		public String toString() {
			return "アップデート可能";
		}
	},
	NULL
}
