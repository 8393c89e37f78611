/*
 * Wraps one shared Jackson ObjectMapper behind static methods that write objects to strings,
 * bytes, writers, streams and files and read JSON back from the same kinds of sources, plus
 * in-memory type conversion. @SneakyThrows lets the mapper's checked IOExceptions reach callers
 * without a throws clause, so read and write failures arrive as undeclared exceptions. The mapper
 * keeps its default settings throughout.
 */
package com.privevia.selfclse.timing.business.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;

import lombok.SneakyThrows;

public class JsonUtils {
	/**
	 * Every method uses this instance, so changing its configuration changes all reads, writes and
	 * conversions; an ObjectMapper can be shared across threads once configured.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	/**
	 * 将对象转换为json stream，并写入Writer
	 * 
	 * @param w
	 *            指定的Writer
	 * @param value
	 *            待转换的java对象
	 */
	@SneakyThrows
	public static void writeValue(Writer w, Object value) {

		// A failure is printed and passed on to the caller, as the other overloads pass it on.
		try {
			mapper.writeValue(w, value);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {

		}
	}

	@SneakyThrows
	public static void writeValue(File resultFile, Object value) {
		// The empty finally blocks here and below do nothing; the mapper's result or exception
		// passes straight through.
		try {
			mapper.writeValue(resultFile, value);
		} finally {
			
		}
	}

	@SneakyThrows
	public static void writeValue(OutputStream out, Object value) {
		try {
			mapper.writeValue(out, value);
		} finally {
			
		}
	}

	@SneakyThrows
	public static void writeValue(DataOutput out, Object value) {
		try {
			mapper.writeValue(out, value);
		} finally {
			
		}
	}

	@SneakyThrows
	public static String writeValueAsString(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} finally {
		}
	}

	@SneakyThrows
	public static byte[] writeValueAsBytes(Object value) {
		try {
			return mapper.writeValueAsBytes(value);
		} finally {

		}
	}

	@SneakyThrows
	public static <T> T readValue(String content, Class<T> valueType) {
		try {
			return mapper.readValue(content, valueType);
		} finally {
		}
	}

	@SneakyThrows
	public static <T> T readValue(Reader src, Class<T> valueType) {
		try {
			return mapper.readValue(src, valueType);
		} finally {

		}
	}

	/**
	 * The raw TypeReference gives no compile-time link to T, so the result is cast unchecked and a
	 * type mismatch shows up as ClassCastException where the caller uses it.
	 */
	@SneakyThrows
	public static <T> T readValue(String content, TypeReference valueTypeRef) {
		try {
			return (T) mapper.readValue(content, valueTypeRef);
		} finally {

		}
	}

	@SneakyThrows
	public static <T> T readValue(Reader src, TypeReference valueTypeRef) {
		try {
			return (T) mapper.readValue(src, valueTypeRef);
		} finally {

		}
	}

	@SneakyThrows
	public static <T> T readValue(File src, TypeReference valueTypeRef) {
		try {
			return (T) mapper.readValue(src, valueTypeRef);
		} finally {

		}
	}

	@SneakyThrows
	public static <T> T readValue(File src, Class<T> valueType) {
		try {
			return mapper.readValue(src, valueType);
		} finally {

		}
	}

	@SneakyThrows
	public static <T> T readValue(InputStream src, TypeReference valueTypeRef) {
		try {
			return (T) mapper.readValue(src, valueTypeRef);
		} finally {

		}
	}

	@SneakyThrows
	public static <T> T readValue(InputStream src, Class<T> valueType) {
		try {
			return mapper.readValue(src, valueType);
		} finally {

		}
	}

	@SneakyThrows
	public static <T> T readValue(DataInput src, Class<T> valueType) {
		try {
			return mapper.readValue(src, valueType);
		} finally {

		}
	}

	@SneakyThrows
	public static <T> T readValue(byte[] src, Class<T> valueType) {
		try {
			return mapper.readValue(src, valueType);
		} finally {

		}
	}

	/**
	 * Parses only len bytes starting at offset, e.g. offset 4 with len 10 reads bytes 4 to 13.
	 */
	@SneakyThrows
	public static <T> T readValue(byte[] src, int offset, int len,
			Class<T> valueType) {
		try {
			return mapper.readValue(src, offset, len, valueType);
		} finally {

		}
	}

	@SneakyThrows
	public static <T> T readValue(byte[] src, TypeReference valueTypeRef) {
		try {
			return (T) mapper.readValue(src, valueTypeRef);
		} finally {

		}
	}

	@SneakyThrows
	public static <T> T readValue(byte[] src, int offset, int len,
			TypeReference valueTypeRef) {
		try {
			return (T) mapper.readValue(src, offset, len, valueTypeRef);
		} finally {

		}
	}

	public static <T> T convertValue(Object fromValue, Class<T> toValueType) {
		return mapper.convertValue(fromValue, toValueType);
	}

	public static <T> T convertValue(Object fromValue,
			TypeReference<?> toValueTypeRef) {
		return (T) mapper.convertValue(fromValue, toValueTypeRef);
	}

	/**
	 * Opens the resource the URL points to and parses its content, so the read fails if that
	 * resource cannot be reached.
	 */
	@SneakyThrows
	public static<T> T readValue(URL url, Class<T> valueType) {
		
		try {
			return mapper.readValue(url, valueType);
		} finally {

		}
		
	}
	
	@SneakyThrows
	public static<T> T readValue(URL url, TypeReference valueTypeRef) {
		
		try {
			return (T) mapper.readValue(url, valueTypeRef);
		} finally {

		}
		
	}
}
