/*
 * Wraps one Apache Commons Net FTPClient for the single server given to the constructor.
 * connectServer builds the client and logs in, and it must run before the transfer and file
 * methods; closeServer logs out and disconnects. upLoadFile walks or creates the target directory
 * with createDirectory, which leaves the working directory there, then sends the file by name
 * relative to it through breakPointUpLoadFile, resuming from the remote size when it can. A
 * download by name looks up the remote entry and hands it to the FTPFile overload, which writes a
 * new local file, appends the missing tail, or starts over when the remote copy is newer. The
 * working directory is shared state, so calls that change it affect the relative names used by
 * later calls.
 */
package com.privevia.selfclse.timing.business.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpUtil {

	private static Logger logger = LoggerFactory.getLogger(FtpUtil.class);
	
	private String ip;
	
	private String username;
	
	private String password;
	
	private int port = -1;
	
    /**
     * This stays null until connectServer runs. Every other instance method except getFtpClient
     * dereferences it, so connectServer must be called first.
     */
    FTPClient ftpClient = null;
    
    /**
     * File and directory names are encoded as UTF-8 and those bytes are carried one char each as
     * ISO-8859-1, the control connection's charset, so the server receives the UTF-8 bytes. The
     * names sent by upLoadFile and createDirectory, and the listing in downLoadFile(String, ...),
     * go through this conversion. getFileList, downLoadFile(FTPFile, ...), renameFileError,
     * moveFileDone and deleteFile send their names unconverted.
     */
    private static final String FTP_CHARSET = "ISO-8859-1"; // FTPCharset
    private static final String LOCAL_CHARSET = "UTF-8"; // LocalCharset

    // FTP path separator
    private static final String FILE_SEPARATOR = "/";
	
	public FtpUtil(String ip, String username, String password, int port) {
		this.ip = ip;
		this.username = username;
		this.password = password;
		this.port = port;
	}
	
	public FTPClient getFtpClient() {
		return ftpClient;
	}
	
	/**
	 * This returns false when connect or login throws an IOException or the server refuses the
	 * login.
	 */
	public boolean connectServer() {
		 // Each call builds a new client in the shared field, and every later method works on that
		 // client.
		 ftpClient = new FTPClient();
		try {
			ftpClient.connect(ip, port);
			if (!ftpClient.login(username, password)) {
				logger.error("ftp登录失败");
				return false;
			}
			logger.info("ftp连接成功");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean closeServer() {
		// Returns true when nothing is connected. When logout or disconnect throws, a second
		// disconnect is tried and false is returned.
		if(ftpClient.isConnected()) {
			try {
				ftpClient.logout();
				ftpClient.disconnect();
				logger.info("ftp连接已关闭");
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				try {
					ftpClient.disconnect();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}else {
			return true;
		}
		return false;
	}
	
	/**
	 * 获取指定目录下的文件
	 * @param path
	 * @return
	 */
	public FTPFile[] getFileList(String path) throws IOException{
        FTPFile[] files = null;
	    try {
	        // The working directory change persists, so later relative names resolve against it. A
	        // directory that cannot be entered is an error, not the previous directory's files.
	        if (!ftpClient.changeWorkingDirectory(path)) {
	            throw new IOException("切换目录失败:" + path);
	        }
	        files = ftpClient.listFiles();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	throw e;
	    }
	    return files;
	}
	
	public FTPFile[] getFileList(String path, String regexStr) throws IOException{
        FTPFile[] files = null;
	    try {
	    	RegexNameFileFilter regexNameFileFilter = new RegexNameFileFilter(regexStr);
	    	// Unlike the one-argument version, this leaves the working directory unchanged; only
	    	// entries the filter accepts are returned.
	    	files = ftpClient.listFiles(path, regexNameFileFilter);
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	throw e;
	    }
	    return files;
	}
	
    public boolean downLoadFile(String fileName, String localDirectory, String ftpWorkingDir) throws Exception {
        OutputStream os = null;
        try {
        	// The parts are joined with the platform File.separator, so on a Unix host "in" and
        	// "a.txt" become "in/a.txt".
        	String downloadFileName = ftpWorkingDir + File.separator + fileName;
            FTPFile[] ftpFiles = ftpClient.listFiles(new String(downloadFileName.getBytes(LOCAL_CHARSET), FTP_CHARSET));
            // Anything other than exactly one entry, such as a missing file (no entries) or a
            // directory holding several, gives false.
            if (ftpFiles.length != 1) {
                return false;
            }
            return downLoadFile(ftpFiles[0], localDirectory, ftpWorkingDir);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }
	
    /**
     * 上传文件
     * @param upLoadFileName
     * @param localDirectory
     * @param upLoadDirectory
     * @throws IOException
     */
	public void upLoadFile(String upLoadFileName, String localDirectory, String upLoadDirectory) throws IOException {
		// In passive mode the client opens the data connection to the server. The control encoding
		// is set before any converted name is sent.
		ftpClient.enterLocalPassiveMode();
		// 设置以二进制方式传输
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		ftpClient.setControlEncoding(FTP_CHARSET);
		// 判断目录是否存在，不存在则逐级创建
		if (this.createDirectory(upLoadDirectory)) {
			// createDirectory either returns true or throws, so this block runs whenever no
			// exception occurred. The working directory is then already at upLoadDirectory, and
			// the bare file name resolves inside it.
			String localFileName = localDirectory + File.separator + upLoadFileName;
			File localFile = new File(localFileName);
			// Exactly one entry under the bare name is taken as an earlier upload of this file,
			// possibly partial.
			FTPFile[] ftpFiles = ftpClient.listFiles(new String(upLoadFileName.getBytes(LOCAL_CHARSET), FTP_CHARSET));
			boolean breakPointSuccess = false;
			if(ftpFiles.length == 1) { //断点续传
				long remoteSize = ftpFiles[0].getSize();
				// Example: a 1000-byte local file with a 400-byte remote copy resumes at offset
				// 400 and appends the last 600 bytes. If the resume fails, the remote copy is
				// deleted, so the full upload below starts from an empty file.
				if (localFile.length() > remoteSize) { //增加上传
					breakPointSuccess = breakPointUpLoadFile(localFile, upLoadFileName, remoteSize);
					if (!breakPointSuccess) {
						logger.info("文件{}上传失败,尝试再次上传！", upLoadFileName);
						ftpClient.deleteFile(new String(upLoadFileName.getBytes(LOCAL_CHARSET), FTP_CHARSET));
					}
				} else {
					logger.info("删除重传，FTP服务器已存在文件：{}", upLoadFileName);
					// A remote copy as large as the local file or larger is deleted, because
					// appending would only make it longer; the full upload below then replaces it.
					ftpClient.deleteFile(new String(upLoadFileName.getBytes(LOCAL_CHARSET), FTP_CHARSET));
				}
			}
			// This runs when there was no remote copy or it was deleted, and a failure here is
			// thrown to the caller.
			if(!breakPointSuccess) {
				breakPointSuccess = breakPointUpLoadFile(localFile, upLoadFileName, 0);
                if (!breakPointSuccess) {
                	throw new IOException("文件" + upLoadFileName + "上传失败");
                }
			}
		}
	}
	
	/**
	 * 断点上传
	 * @param localFile
	 * @param upLoadFileName
	 * @param remoteSize
	 */
    private boolean breakPointUpLoadFile(File localFile, String upLoadFileName, long remoteSize) throws IOException {
        boolean upLoadSuccess = false;
    	long localFileSize = localFile.length();
        String utfUpLoadFileName = "";
        OutputStream outputStream = null;
        RandomAccessFile randomAccessFile = null;
        try {
        	//文件名转码
        	utfUpLoadFileName = new String(upLoadFileName.getBytes(LOCAL_CHARSET), FTP_CHARSET);
			// stepSize is one percent of the file, so localReadByte / stepSize is the percentage
			// sent: for 250,000 bytes stepSize is 2,500, and 50,000 bytes sent gives 20. Files
			// under 100 bytes get a stepSize of 1, which avoids dividing by zero, and the logged
			// figure then counts bytes.
			long stepSize = localFileSize / 100;
			if(stepSize == 0) {
				stepSize = 1;
			}
			long process = 0;
			long localReadByte = 0;
			byte[] bytes = new byte[1024];
			int aTimeReadFileSize = 0;
			randomAccessFile = new RandomAccessFile(localFile, "r"); //本地文件随机访问类读取
            // The local file is sought to the remote size so that only the missing tail is
            // appended to the remote file. The restart offset is set before the append command,
            // which takes it, so no later transfer starts at it.
            if (remoteSize > 0) {
                ftpClient.setRestartOffset(remoteSize); //断点位置
                randomAccessFile.seek(remoteSize); //本地文件断点位置
                localReadByte = remoteSize;
                process = remoteSize / stepSize;
            }
	        // appendFileStream sends APPE, which adds to an existing remote file or creates it;
	        // with remoteSize 0 the whole file is written from the start.
	        outputStream = ftpClient.appendFileStream(utfUpLoadFileName); //获取ftp文件输出流
			while((aTimeReadFileSize=randomAccessFile.read(bytes)) != -1){
				outputStream.write(bytes, 0, aTimeReadFileSize);//写入文件到FTP服务器
				localReadByte += aTimeReadFileSize;
				// A log line is written only when the whole-number percentage changes, not once
				// per 1024-byte block.
				if (localReadByte / stepSize != process) { //进度更新
                    process = localReadByte / stepSize;
                    logger.info("文件{}上传进度：{}%", upLoadFileName, process);
					if (process > 0) {
						if ((process % 10 == 0)) {
                            if (process == 100) {
                                logger.info("文件{}上传进度：{}%", upLoadFileName, process);
                            } else {
                                logger.info("文件{}上传进度：{}%", upLoadFileName, process);
                            }
						} else {
							logger.info("文件{}上传中...", upLoadFileName);
                        }
					} else {
						logger.info("文件{}上传中...", upLoadFileName);
					}
				}

			}
			// The data stream is closed before completePendingCommand, which then reads the
			// server's final reply for the transfer.
			outputStream.flush();
			outputStream.close();
			randomAccessFile.close();
		    logger.info("文件{}上传成功！", localFile);
		    // The return value is the server's verdict on the transfer, not just whether the local
		    // writes succeeded.
		    upLoadSuccess = ftpClient.completePendingCommand(); //等待结果
		} catch (FileNotFoundException e) {
			logger.error("文件{}不存在", upLoadFileName);
			throw e;
		} catch (UnsupportedEncodingException e) {
			logger.error("文件名{}转码异常", upLoadFileName, e);
			throw e;
		} catch (IOException e) {
			logger.error("文件名{}上传IO异常", upLoadFileName, e);
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// This releases the streams on the exception paths, where the closes above were not
			// reached.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if(randomAccessFile != null) {
					randomAccessFile.close();
				}
			} catch (IOException e) {
				logger.error("关闭流异常：", e);
			}
		}
        return upLoadSuccess;
    }
	
	/**
	 * 创建目录
	 * @param upLoadDirectory
	 * @return
	 */
	private boolean createDirectory(String upLoadDirectory) throws IOException {
		boolean isCreate = false;
		try {
			// Starting from the root makes a relative upLoadDirectory resolve from "/", not from
			// wherever an earlier call left the working directory.
			if (ftpClient.changeWorkingDirectory(new String(FILE_SEPARATOR.getBytes(LOCAL_CHARSET), FTP_CHARSET))) {
				logger.info("切换根目录成功");
			}
			// A target of "/", or one that can be entered directly, needs nothing created, and the
			// working directory is then already there.
			if (upLoadDirectory.equalsIgnoreCase(FILE_SEPARATOR) || 
					(ftpClient.changeWorkingDirectory(new String(upLoadDirectory.getBytes(LOCAL_CHARSET), FTP_CHARSET)))) {
				isCreate = true;
			} else {
				// A trailing "/" is added, so every segment is followed by one: "/a/b" walks into
				// a and then b, as "/a/b/" does. A segment that cannot be created is an error.
				if (!upLoadDirectory.endsWith(FILE_SEPARATOR)) {
					upLoadDirectory = upLoadDirectory + FILE_SEPARATOR;
				}
				// A leading "/" is skipped because the root was already entered. Example: "/a/b"
				// becomes "/a/b/"; start 1 and end 2 give "a", then start 3 and end 4 give "b",
				// then start 5 and end -1 end the loop at /a/b.
				int start = 0;
				int end = 0;
				if (upLoadDirectory.startsWith(FILE_SEPARATOR)) {
					start = 1;
				} else {
					start = 0;
				}
				end = upLoadDirectory.indexOf(File.separator, start);
				String subDirectory = null;
				do {
					subDirectory = new String(
							upLoadDirectory.substring(start, end).getBytes(LOCAL_CHARSET), FTP_CHARSET);
					// Each segment is entered relative to the previous one and is created only
					// when it cannot be entered.
					if (!ftpClient.changeWorkingDirectory(subDirectory)) {
						if (ftpClient.makeDirectory(subDirectory)) {
							ftpClient.changeWorkingDirectory(subDirectory);
						} else {
							logger.error("创建目录{}失败", subDirectory);
							throw new IOException("创建目录" + subDirectory + "失败");
						}
					}
					start = end + 1;
					end = upLoadDirectory.indexOf(FILE_SEPARATOR, start);
				} while (end > start);
				
				isCreate = true;
			}
		} catch (IOException e) {
			logger.error("创建目录异常：", e);
			throw e;
		}
		return isCreate;
	}
	
	/**
	 * 下载文件
	 * @param remoteFile
	 * @param local
	 * @param ftpWorkingDir
	 * @throws Exception
	 */
    public boolean downLoadFile(FTPFile remoteFile, String local, String ftpWorkingDir) throws Exception {
        //进行断点续传，并记录状态
        OutputStream out = null;
        InputStream in = null;
        boolean isDo = false;
        try {
            // Binary type keeps the bytes, and so the sizes that resuming compares, unchanged.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            long lRemoteSize = remoteFile.getSize();
            // Remote and local timestamps are compared below in epoch milliseconds to decide
            // whether the local copy is stale.
            long remoteModified = remoteFile.getTimestamp().getTimeInMillis();
            File localFile = new File(local + "/" + remoteFile.getName());
            // A remote name such as "../x" would resolve outside local, so such entries are
            // skipped and reported as false.
            if (!isInsideDirectory(new File(local + "/"), localFile)) {
            	logger.error("文件名不合法，跳过该文件:{}", remoteFile.getName());
            	return false;
            }
            String ftpFileName = ftpWorkingDir + FILE_SEPARATOR+ remoteFile.getName();
            // No local file means a full download from offset 0.
            if (!localFile.exists()) {
                out = new FileOutputStream(localFile);
                in = ftpClient.retrieveFileStream(ftpFileName);
                byte[] bytes = new byte[1024];
                int c;
                while ((c = in.read(bytes)) != -1) {
                    out.write(bytes, 0, c);
                }
                isDo = ftpClient.completePendingCommand();
                if (isDo) {
                	logger.info(localFile.getName() + "传输完毕!");
                } else {
                	logger.info(localFile.getName() + "传输失败!");
                }
                return isDo;
            }
            // Example: a 1000-byte remote file and a 600-byte local copy that is not older append
            // the remaining 400 bytes from restart offset 600. A local copy older than the remote
            // one is deleted and fetched again from 0, whatever its size.
            long localSize = localFile.length();
            long localModified = localFile.lastModified();
            if (localSize < lRemoteSize || localModified < remoteModified) {
                //如果本地文件小于远程文件大小或者远程文件被修改过（修改时间大于本地）表示未完成 
                if (localModified < remoteModified) {
                	localFile.delete();
                	localSize = 0;
                	out = new FileOutputStream(localFile);
                } else {
                	out = new FileOutputStream(localFile, true);
                }
                // The restart offset goes with the retrieve command, so the server starts sending
                // at localSize; it is 0 after a delete.
                ftpClient.setRestartOffset(localSize); //此方法断点位置
                in = ftpClient.retrieveFileStream(ftpFileName);
                byte[] bytes = new byte[1024];
                int c;
                while ((c = in.read(bytes)) != -1) {
                    out.write(bytes, 0, c);
                    localSize += c;
                }
                isDo = ftpClient.completePendingCommand();
                if (isDo) {
                	logger.debug(localFile.getName() + "续传完毕!");
                } else {
                	logger.debug(localFile.getName() + "续传失败!");
                }
                return isDo;
            } else {
            	// A local copy at least as large as the remote one and not older is left alone.
            	// isDo stays false, so the skip is returned as false.
            	logger.info("文件已经存在，跳过该文件:" + localFile.getName());
            }
        } catch (FTPConnectionClosedException e) {
        	logger.error("FTP连接断开", e);
        	throw e;
        } catch (Exception e) {
            logger.error("FTP下载异常", e);
            throw e;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {e.printStackTrace();}
        }
        return isDo;
    }
    
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        // Canonical paths resolve ".", ".." and symbolic links, so a name that climbs out of dir
        // is judged by where it really ends up.
        String dirPath = dir.getCanonicalPath();
        // The trailing separator stops a sibling with a shared prefix from passing: for dir
        // "/data/in", "/data/inbox/x" does not start with "/data/in/".
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }
    
    /**
     * 文件重命名为.err
     * @param fileName
     * @param ftpWorkingDir
     */
    public void renameFileError(String fileName, String ftpWorkingDir) throws IOException{
    	try {
        	// The working directory stays changed after this call, although the rename itself uses
        	// full paths.
        	ftpClient.changeWorkingDirectory(ftpWorkingDir);
        	logger.info("重命名当前路径:{}",ftpClient.printWorkingDirectory());
			// Example: "a.txt" in "/in" becomes "/in/a.txt.err". A refused rename is only logged,
			// while an IOException is rethrown.
			boolean isRename = ftpClient.rename(ftpWorkingDir + FILE_SEPARATOR + fileName, ftpWorkingDir + FILE_SEPARATOR + fileName + ".err");
			if(!isRename) {
				logger.error("FTP文件重命名失败，需检查！FileName:{}", fileName);
			}
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("FTP文件重命名失败,FileName:{}", fileName);
			throw e;
		}
    }
    
    /**
     * 移动文件
     * @param fileName
     * @param fromWorkingDir
     * @param toWorkingDir
     */
    public void moveFileDone(String fileName, String fromWorkingDir, String toWorkingDir) throws IOException{
    	try {
			// The move is a rename between full paths joined with the platform File.separator. A
			// refused rename is only logged.
			boolean isRename = ftpClient.rename(fromWorkingDir + File.separator + fileName, toWorkingDir + File.separator + fileName);
			if(!isRename) {
				logger.error("FTP文件移动失败，需检查！FileName:{}", fileName);
			}
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("FTP文件移动失败,FileName:{}", fileName);
			throw e;
		}
    }
    
    /**
     * 删除文件
     * @param fileName
     * @param workingDir
     */
    public void deleteFile(String fileName, String workingDir) throws IOException{
    	try {
			// A refused delete is logged and the method returns normally; only an IOException
			// reaches the caller.
			boolean isDeleted = ftpClient.deleteFile(workingDir + File.separator + fileName);
			if(!isDeleted) {
				logger.error("FTP文件删除失败，需检查！FileName:{}", fileName);
			}
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("FTP文件删除失败,FileName:{}", fileName);
			throw e;
		}
    }
	
	
	
	public static void main(String[] args) throws IOException {
		// Run by hand, this connects, prints each entry's name and timestamp in one directory,
		// renames one file to .err, and closes the connection.
		System.out.println(File.separatorChar);
		FtpUtil ftp = new FtpUtil("203.0.113.10", "ftpuser", "<FTP_PASSWORD>", 21);
		ftp.connectServer();
		FTPFile[] list = ftp.getFileList("/smallpayment/abcd110110/consumptionFlow");
		if(list != null && list.length > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (FTPFile file : list) {
				System.out.println(file.getName() + "\t" + sdf.format(file.getTimestamp().getTime()));
			}
		}
		ftp.renameFileError("Request_FileType_abcd110110_20181119095800_1.txt", "/smallpayment/abcd110110/consumptionFlow");
		ftp.closeServer();
	}

}
