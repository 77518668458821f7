// Stand-in for dcm4che 2.x org.dcm4che2.data.Tag (written from the project's callers).
package org.dcm4che2.data;

/** Tag numbers of the attributes the project names; any other keyword through forName. */
public final class Tag {

    /**
     * This stub defines constants only for the attributes listed here, whereas the library's Tag
     * class defines one for every attribute in its data dictionary.
     */
    public static final int AccessionNumber = 0x00080050;
    public static final int BodyPartExamined = 0x00180015;
    public static final int Columns = 0x00280011;
    public static final int ContentDate = 0x00080023;
    public static final int ContentTime = 0x00080033;
    public static final int ErrorComment = 0x00000902;
    public static final int InstanceAvailability = 0x00080056;
    public static final int InstanceNumber = 0x00200013;
    public static final int InstitutionName = 0x00080080;
    public static final int InstitutionalDepartmentName = 0x00081040;
    public static final int IssuerOfPatientID = 0x00100021;
    public static final int Item = 0xFFFEE000;
    public static final int ModalitiesInStudy = 0x00080061;
    public static final int Modality = 0x00080060;
    public static final int NumberOfCompletedSuboperations = 0x00001021;
    public static final int NumberOfFailedSuboperations = 0x00001022;
    public static final int NumberOfFrames = 0x00280008;
    public static final int NumberOfPatientRelatedInstances = 0x00201204;
    public static final int NumberOfPatientRelatedSeries = 0x00201202;
    public static final int NumberOfPatientRelatedStudies = 0x00201200;
    public static final int NumberOfRemainingSuboperations = 0x00001020;
    public static final int NumberOfSeriesRelatedInstances = 0x00201209;
    public static final int NumberOfStudyRelatedInstances = 0x00201208;
    public static final int NumberOfStudyRelatedSeries = 0x00201206;
    public static final int NumberOfWarningSuboperations = 0x00001023;
    public static final int OffsetOfReferencedLowerLevelDirectoryEntity = 0x00041420;
    public static final int OffsetOfTheNextDirectoryRecord = 0x00041400;
    public static final int OtherPatientIDs = 0x00101000;
    public static final int PatientAge = 0x00101010;
    public static final int PatientBirthDate = 0x00100030;
    public static final int PatientBirthTime = 0x00100032;
    public static final int PatientID = 0x00100020;
    public static final int PatientName = 0x00100010;
    public static final int PatientSex = 0x00100040;
    public static final int PatientSize = 0x00101020;
    public static final int PatientWeight = 0x00101030;
    public static final int PixelData = 0x7FE00010;
    public static final int PreMedication = 0x00400012;
    public static final int ProtocolName = 0x00181030;
    public static final int QueryRetrieveLevel = 0x00080052;
    public static final int RecordInUseFlag = 0x00041410;
    public static final int ReferringPhysicianName = 0x00080090;
    public static final int RequestedContrastAgent = 0x00321070;
    public static final int RequestedProcedureCodeSequence = 0x00321064;
    public static final int RequestingService = 0x00321033;
    public static final int Rows = 0x00280010;
    public static final int SOPClassUID = 0x00080016;
    public static final int SOPClassesInStudy = 0x00080062;
    public static final int SOPInstanceUID = 0x00080018;
    public static final int ScheduledPerformingPhysicianName = 0x00400006;
    public static final int ScheduledProcedureStepDescription = 0x00400007;
    public static final int ScheduledProcedureStepID = 0x00400009;
    public static final int ScheduledProcedureStepLocation = 0x00400011;
    public static final int ScheduledProcedureStepSequence = 0x00400100;
    public static final int ScheduledProcedureStepStartDate = 0x00400002;
    public static final int ScheduledProcedureStepStartTime = 0x00400003;
    public static final int ScheduledProcedureStepStatus = 0x00400020;
    public static final int ScheduledProtocolCodeSequence = 0x00400008;
    public static final int ScheduledStationAETitle = 0x00400001;
    public static final int ScheduledStationName = 0x00400010;
    public static final int SeriesDescription = 0x0008103E;
    public static final int SeriesInstanceUID = 0x0020000E;
    public static final int SeriesNumber = 0x00200011;
    public static final int SpecificCharacterSet = 0x00080005;
    public static final int Status = 0x00000900;
    public static final int StudyDate = 0x00080020;
    public static final int StudyDescription = 0x00081030;
    public static final int StudyID = 0x00200010;
    public static final int StudyIDIssuer = 0x00320012;
    public static final int StudyInstanceUID = 0x0020000D;
    public static final int StudyTime = 0x00080030;

    private Tag() {
    }

    /** The tag of a DICOM keyword (e.g. "Rows"); IllegalArgumentException for an unknown keyword. */
    public static int forName(String keyword) {
        Integer tag = Dictionary.tagOf(keyword);
        if (tag == null)
            throw new IllegalArgumentException("Unknown tag keyword: " + keyword);
        return tag;
    }

    /** The tag written as 8 hex digits ("7FE00010"), including values of 0x80000000 and above. */
    public static int toTag(String s) {
        return (int) Long.parseLong(s.trim(), 16);
    }
}
