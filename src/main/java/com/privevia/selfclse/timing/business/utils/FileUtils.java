/*
 * Static helpers for local files, resolved either from raw paths or from the directory held in the
 * server.home system property. Every path-taking helper goes through getFile, which URL-decodes
 * the string with the charset named by the charset_uft8 property before building a File, so
 * percent-escapes and '+' in paths become literal characters. The listing helpers match whole file
 * names against a regex and feed getFileNameList, delByRegex and batchmv. mv archives a file into
 * a bak folder beside it, and getContent reads a whole file into memory.
 */
package com.privevia.selfclse.timing.business.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Description:文件工具类</p>
 */
public final class FileUtils {

	private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

	// 工程环境变量
	private static final String SERVER_HOME = "server.home";
	// 项目绝对目录
	public static Function<String, File> fileFun = dirname -> getFile(String.format("%s%s%s", System.getProperty(SERVER_HOME), File.separator, dirname));
	
	/**
	 * 获取文件路径名
	 * @param dir
	 * @param name
	 * @return
	 */
	public static String getPathname(String dir, String name) {
		// Example on a Unix host: server.home "/srv", dir "conf" and name "a.xml" give
		// "/srv/conf/a.xml". The property is checked first, so an unset home fails at once instead
		// of being formatted as the text null.
		String home = System.getProperty(SERVER_HOME);
		if (Objects.isNull(home)) {
			throw new IllegalArgumentException("未找到环境变量参数[-Dserver.home]值，请先行设置");
		}
		return String.format("%s%s%s%s%s", home, File.separator, dir, File.separator, name);
	}
	
	/**
	 * 获取文件路径
	 * @return
	 */
	public static String getPath(@NonNull String path) {
		return getFile(path).getPath();
	}
    
    /**
     * 解析路径
     * @param path
     * @return
     */
	public static String decode(@NonNull String path) {
		// URLDecoder turns %XX escapes into bytes decoded with that charset and '+' into a space,
		// so "my%20dir" becomes "my dir". On an unsupported charset the error is logged and null
		// is returned.
		try {
			return URLDecoder.decode(path, System.getProperty("charset_uft8"));
		} catch (UnsupportedEncodingException e) {
			log.error(">>>>>>>>>> [file decode error] <<<<<<<<<<<");
		}
		return null;
	}
    
	/**
	 * 获取文件
	 * @param path 获取文件路径
	 * @return 文件
	 */
	public static File getFile(@NonNull String path) {
		// Every path-based helper below passes through here, so all of them see the decoded path.
		return new File(decode(path));
	}
	
	/**
	 * 通过URI获取文件
	 * @param uri
	 * @return
	 */
	public static File getFileByUri(@NonNull String uri) {
		// No separator is inserted, so uri must start with one: home "/srv" and uri "/conf/a.xml"
		// give "/srv/conf/a.xml".
		return getFile(String.format("%s%s", System.getProperty(SERVER_HOME), uri));
	}	
	
	/**
	 * 获取文件输入流
	 * @param file
	 * @return
	 */
	public static InputStream getInputStream(File file) {
		// A missing or unreadable file is logged and yields null rather than an exception. The
		// caller owns a returned stream and can release it with close.
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			log.error(">>>>>>>>>> [not found '{}' file] <<<<<<<<<<<", file.getName());
		}
		return null;
	}
	
	/**
	 * 通过URI获取文件输入流
	 * @param uri
	 * @return
	 */
	public static InputStream getInputStream(@NonNull String uri) {
		return getInputStream(getFileByUri(uri));
	}
	
	/**
	 * 获取文件名称 
	 * @param path 路径
	 * @return 文件名称
	 */
	public static String getFileName(@NonNull String path) {
		return getFile(path).getName();
	}
	
	/**
	 * 获取指定目录下的文件
	 * @param path 目录
	 * @param regex 正则表达式
	 * @return 文件
	 */
	public static File[] getDirectoryToFile(@NonNull String path, @NonNull String regex) {
		File file = getFile(path);
		// Names are tested with String.matches, which must match the whole name: ".*\\.txt"
		// accepts "a.txt" but "txt" does not. A path that is not a directory gives null.
		if (file.isDirectory()) {
			return file.listFiles((dir, name) -> 
				name.matches(regex)
			);
		}
		return null;
	}

	/**
	 * 获取配置文件配置文件
	 * @param regex
	 * @return
	 */
	public static File[] getConfDirectoryWithFile(@NonNull String regex) {
		// fileFun prefixes server.home and a separator, then decodes through getFile; unlike
		// getPathname, it does not check that the property is set.
		return getDirectoryWithFile(fileFun.apply("conf"), regex);
	}

	/**
	 * 获取临时模板文件
	 * @param regex
	 * @return
	 */
	public static File[] getTmpDirectoryWithFile(@NonNull String regex) {
		return getDirectoryWithFile(fileFun.apply("template"), regex);
	}
	
	/**
	 * 获取指定目录下匹配正则的文件，非目录返回null
	 * @param file
	 * @param regex
	 * @return
	 */
	public static File[] getDirectoryWithFile(File file, String regex) {
		// This takes an already built File, so no decoding happens here, unlike in
		// getDirectoryToFile.
		return file.isDirectory() ? file.listFiles((dir, name) ->
				name.matches(regex)
		) : null;
	}

	/**
	 * 获取指定目录下的文件名称
	 * @param path
	 * @param regex
	 * @return
	 */
	public static List<String> getFileNameList(@NonNull String path, @NonNull String regex) {
		// The names come from getDirectoryToFile, so they follow its decoding and its whole-name
		// regex match.
		return
			Arrays.stream(getDirectoryToFile(path, regex))
			.map(File::getName)
			.collect(Collectors.toList());
	}

	/**
	 * 删除指定正则匹配文件
	 * @param path 目录
	 * @param regex 正则表达式
	 */
	public static void delByRegex(@NonNull String path, @NonNull String regex) {
		File[] directoryToFile = getDirectoryToFile(path, regex);
		for(File file : directoryToFile) {
			file.delete();
		}
	}

	/**
	 * 删除
	 * @param path 文件路径
	 */
	public static void del(@NonNull String path) {
		File file = getFile(path);
		// Only an existing regular file is removed; a directory at the path is left in place.
		if(file.exists() && file.isFile()) {
			file.delete();
		}
	}
	
	/**
	 * 关闭资源
	 * @param r
	 */
	public static void close(Closeable r) {
		try {
			if (Objects.nonNull(r))
				r.close();
		} catch (IOException e) {
			log.error(">>>>>>>>>> [close resource error] <<<<<<<<<<<");
		} finally {
			r = null;
		}
	}

	/**
	 * 通过URI获取文件路径
	 * @param uri
	 * @return
	 */
	public static String getPathByUri(@NonNull String uri) {
		return getFileByUri(uri).getPath();
	}	
	
	/**
	 * 获取文件最后修改时间
	 * @param lastModified
	 * @return
	 */
	public static LocalDateTime getFileLastModified(Long lastModified) {
		// lastModified is in epoch milliseconds, as File.lastModified returns it. The instant is
		// shown in the JVM's default zone, so the same value gives different wall-clock times on
		// hosts in different zones.
		Instant instant = new Date(lastModified).toInstant();  
		ZoneId zoneId = ZoneId.systemDefault();
		return LocalDateTime.ofInstant(instant, zoneId);
	}
	
	/**
	 * 文件是否存在
	 * @param path
	 * @return
	 */
	public static boolean isExists(@NonNull String path) {
		return getFile(path).exists();
	}
	
	/**
	 * 创建目录
	 * @param path
	 * @return
	 */
	public static boolean mkdir(@NonNull String path) {
		boolean result = true;
		File file = getFile(path);
		// When anything already exists at the path, even a plain file, true is returned and
		// nothing is created. Otherwise mkdirs also creates any missing parents.
		if(!file.exists()) {
			result = file.mkdirs();
		}
		return result;
	}
	
	/**
	 * 文件目录归档
	 * @param path
	 * @param regex
	 * @return
	 */
	public static boolean batchmv(String path, String regex) {
		boolean result = true;
		List<String> fileNameList = getFileNameList(path, regex);
		for(String fn : fileNameList) {
			// Names are appended to path with no separator, so path must end with one, for example
			// "/data/in/".
			result = mv(path + fn);
		}
		return result;
	}
	
	/**
	 * 文件归档到bak目录
	 * @param path
	 * @return
	 */
	public static boolean mv(String path) {
		boolean result = true;
		File file = new File(path);
		// A path that is not an existing regular file is left alone and reported as success.
		if(file.exists() && file.isFile()) {
			String fileName = file.getName();
			// Example: "/data/in/a.txt" moves to "/data/in/bak/a.txt". An earlier backup with the
			// same name is deleted first, so the rename has a free target.
			String filePath = file.getParent() + File.separator + "bak";
			File dir = new File(filePath);
			if(!dir.exists()) {
				dir.mkdir();
			}
			File bakFile = new File(filePath + File.separator + fileName);
			if(bakFile.exists()) {
				bakFile.delete();
			}
			result = file.renameTo(bakFile);
			if(!result) {
				log.error(">>>>>>>>>> [FileUtils.batchmv file move error] <<<<<<<<<<<");
			}
		}
		return result;
	}
	
	/**
	 * 读取指定文件内容
	 * @param filePath 文件路径
	 */
	public static byte[] getContent(String filePath) throws IOException {
		File file = new File(filePath);
		long fileSize = file.length();
		// A length above Integer.MAX_VALUE cannot fit in one array, so null is returned without
		// reading.
		if (fileSize > Integer.MAX_VALUE) {
			return null;
		}
		// The stream is closed however the read ends.
		try (FileInputStream fi = new FileInputStream(file)) {
			byte[] buffer = new byte[(int) fileSize];
			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than asked for, so the loop keeps filling from offset
			// until the buffer is full or read returns -1 at end of stream.
			while (offset < buffer.length
					&& (numRead = fi.read(buffer, offset, buffer.length - offset)) >= 0) {
				offset += numRead;
			}
			// A file that shrank after its length was taken ends the loop early: with a 10-byte
			// length and 6 bytes readable, offset stops at 6 and an IOException is thrown.
			if (offset != buffer.length) {
				throw new IOException("模拟 Could not completely read file "
						+ file.getName());
			}
			return buffer;
		}
	}
}
